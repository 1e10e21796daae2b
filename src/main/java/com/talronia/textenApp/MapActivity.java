/*
 * Shows a map of places and waits for the device to reach one of them before opening the lobby
 * screen. On creation it asks the middleware for the connected user's avatar, queues a user
 * marker, then fetches all places and draws every queued marker centred on the position passed in
 * the intent. Separately, GPS and network fixes feed onLocationChanged. The first fix more
 * accurate than 50 meters starts a download of the squares around it, which is retried on a later
 * fix if it fails. Each later fix, and the end of that download, tests the position against the
 * squares, and a match records the user in that place and replaces this screen with
 * LobbiesActivity.
 */
package com.talronia.textenApp;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends Activity implements LocationListener{

	 /**
	  * Obtained in onResume and used by onPause and handlePosition to stop updates, so onPause
	  * relies on onResume having run first.
	  */
	 private LocationManager lm;
	 private GoogleMap map;
	 JSONArray places = null;
	 JSONParser jsonParser = new JSONParser();
	 private static final String TAG_NAME="name";
	 private static final String TAG_PLACES="places";
	 
	    private static String texten_middleware = "https://api.example/middleware.php";
	    /**
	     * Parallel lists: the name at index i titles the coordinate at index i. The name
	     * isUserMarker marks the user's own position, which getUserView adds before getAllPlaces
	     * appends the places, so it sits at index 0.
	     */
	    private ArrayList<LatLng> markers; 
	    private ArrayList<String> nameMarkers; 
	    /**
	     * Place the user has been matched to; handlePosition sets it just before
	     * addUserHallSession reads it.
	     */
	    String idPlace = null;
	    String namePlace = "default";
	    String idConnectedUser;
	    /**
	     * Drawable name for the user's marker, built in getUserView; it stays empty until then.
	     */
	    String nameAvatarUser = "";
	    /**
	     * Taken from the intent and parsed with Double.parseDouble, so both must be numeric
	     * strings; they place the user marker and centre the camera.
	     */
	    String latUser;
	    String longUser;
	    JSONArray squares = null;
	    /**
	     * Filled by getAllSquares and searched by isAvailablePlace; emptied again when a download
	     * fails, so partial results never count.
	     */
	    ArrayList<Square> allSquare = new ArrayList<Square>();
	    /**
	     * Together these gate the square download: isLookingForSquares blocks a second request
	     * while one runs, and hasLookForSquares becomes true only after a successful one and
	     * enables matching in handlePosition.
	     */
	    boolean hasLookForSquares = false;
	    boolean isLookingForSquares = false;
	    ArrayList<Points> contour;
	    Square square;
	    
	    RelativeLayout loadingView;
	    
	    
	    private float x1;
	    private float x2;
	    static final int MIN_DISTANCE = 150;

	 private double latitude;
	    private double longitude;
	    private double altitude;
	    /**
	     * Radius in meters of the latest fix; both the download and the matching wait until it is
	     * below 50.
	     */
	    private float accuracy;
	    
	   
	  
	    
	    JSONParser jParser = new JSONParser();
	    
	    /**
	     * Context used by the toasts built inside runnables, where this refers to the runnable.
	     */
	    Context currentContext;

	    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		
		currentContext = this;
		
		markers = new ArrayList<LatLng>();
		nameMarkers = new ArrayList<String>();

		// getExtras returns null when the intent carries no extras, so this screen must be started
		// with a bundle holding idConnectedUser, latUser and longUser.
		Bundle b = getIntent().getExtras();

		idConnectedUser = b.getString("idConnectedUser");
		latUser = b.getString("latUser");
		longUser = b.getString("longUser");

		loadingView = (RelativeLayout) findViewById(R.id.loadingView);
		// Starts the chain getUserView, then getAllPlaces, which ends by drawing the markers and
		// hiding loadingView.
		new getUserView().execute();	
		
		RelativeLayout btnBackMap = (RelativeLayout) findViewById(R.id.fakeBackButton);
		btnBackMap.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
            	MapActivity.this.finish();
            }            
		});
           
	      }

	    


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Called from background threads as well as the UI thread, so the toast is posted with
	 * runOnUiThread.
	 */
	void fireGlobalError(){
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				String text = getResources().getString(R.string.errorAppGlobal);
				Toast toast = Toast.makeText(currentContext, text, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	});
	}
	
	
	/**
	 * Shown when GPS is off at resume or is disabled later.
	 */
	void fireGpsError(){
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				String text = getResources().getString(R.string.lblNoLocalisation);
				Toast toast = Toast.makeText(currentContext, text, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	});
	}
	
	
	
	/**
	 * Registers for updates each time the screen is shown. Both providers are requested only when
	 * GPS is enabled, so with GPS off no fixes arrive even if network location is on.
	 */
	public void onResume()
    {
        super.onResume();
        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
       
        if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

              // Zero minimum time and distance deliver every fix the providers produce.
              lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
              lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

              
        }else {
        	
        	fireGpsError();
              
        }
    }
	
      @Override
      protected void onPause()
      {
    	  super.onPause();
    	  // Stops updates while the screen is hidden; onResume registers again.
    	  lm.removeUpdates(this);
      }
	    
	    @Override
		public void onProviderDisabled(String provider) {
			
	    	runOnUiThread(new Runnable() {
				@Override
				public void run() {
		
	    		fireGpsError();
				
			}
	    	});
			
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// No status leads to any action; each case only breaks.
			switch (status) {
		      case LocationProvider.OUT_OF_SERVICE:
		    	  break;
		      case LocationProvider.TEMPORARILY_UNAVAILABLE:
		        break;
		      case LocationProvider.AVAILABLE:
		        break;
		    }

		}

		@Override
		public void onLocationChanged(Location location) {
			     	
			  	latitude = location.getLatitude();
			    longitude = location.getLongitude();
			    altitude = location.getAltitude();
			    accuracy = location.getAccuracy();

			    // Kept for getAllSquares, which reads it on its background thread, and for
			    // handlePosition.
			    currentUserLocationForGeo = location;
			    
			    // Starts at most one download at a time, and only from a fix better than 50
			    // meters, so the perimeter query uses a precise point.
			    if (!hasLookForSquares && !isLookingForSquares && accuracy < 50){
			    	isLookingForSquares = true;
			    	new getAllSquares().execute();
			    }
			    
			    // Runs on every fix but does nothing until the squares are loaded.
			    handlePosition();
			
		}
		

		Location currentUserLocationForGeo = null;
		
		public void handlePosition(){
			if(hasLookForSquares && accuracy < 50){
				// isAvailablePlace returns three fields joined by §, for example true§12§Library
				// or false§null§null.
				String[] data = isAvailablePlace(currentUserLocationForGeo, true).split("§");
			    
			    String isValid = data[0];
			    String idPlace = data[1];
			    String namePlaceVal = data[2];
			    
			    if(isValid.equals("true")) {
			    	// Stops updates first so a later fix cannot match again and start a second
			    	// lobby screen.
			    	lm.removeUpdates(this);
			    	// The local idPlace shadows the field; the field is set because
			    	// addUserHallSession reads it on its own thread.
			    	this.idPlace = idPlace;
			    	new addUserHallSession().execute();
			    	Intent i = new Intent(MapActivity.this, LobbiesActivity.class);

					 // Clearing the task, together with finish, leaves LobbiesActivity as the only
					 // screen, so back does not return to the map.
					 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					 
		        	Bundle b= new Bundle();
		        	b.putString("idConnectedUser", idConnectedUser);
		        	b.putString("idPlace", idPlace);
					b.putString("namePlace", namePlaceVal);
					i.putExtras(b);
					startActivity(i);
					finish();
			    }
			}
			}
		
		 /**
		  * Records the user in the matched hall; the response is ignored and nothing waits for it.
		  */
		 class addUserHallSession extends AsyncTask<String, String, String> {

				 
		        @Override
		        protected String doInBackground(String... args) {
		            
		            List<NameValuePair> params2 = new ArrayList<NameValuePair>();
		            params2.add(new BasicNameValuePair("target", "user"));
		        	params2.add(new BasicNameValuePair("strFunction", "addUserHallSession"));
		        	params2.add(new BasicNameValuePair("idUser", idConnectedUser));
		        	params2.add(new BasicNameValuePair("idHall", idPlace));
		        	jParser.makeHttpRequest(texten_middleware, "POST", params2);
	       	
		            return null;
		        }

		    }
		
		
		class getAllSquares extends AsyncTask<String, String, String> {

			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}

			@Override
			protected String doInBackground(String... args) {
				

				// Reads the latest stored fix when the task starts, not necessarily the one that
				// triggered it.
				String latUserVal = String.valueOf(currentUserLocationForGeo.getLatitude());
	            String longUserVal = String.valueOf(currentUserLocationForGeo.getLongitude());
				
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("target", "place"));   
	        	params.add(new BasicNameValuePair("strFunction", "getAllSquaresInPerimeter"));
	        	params.add(new BasicNameValuePair("latUser", latUserVal));
	        	params.add(new BasicNameValuePair("longUser", longUserVal));
				// getting JSON string from URL
				JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
				if (json == null) {
					return null;
				}

				try {

					int error = json.getInt("error");
		            	
					// Checking for SUCCESS TAG
					if (error == 0) {
						// Each array row is one corner point carrying its square's id and place.
						squares = json.getJSONArray("squares");
					    //Creation des carrés
						int lastPointIndex = 3;
						int indexS = 0;
						ArrayList<Points> contour = new ArrayList<Points>();
						
						for (int i = 0; i < squares.length(); i++) {
							JSONObject c = squares.getJSONObject(i);
							
							// Storing each json item in variable
							String idSquare = c.getString("idSquare");
							String idPoint = c.getString("idPoint");
							String latitude = c.getString("latitude");
							String longitude = c.getString("longitude");
							String idPlace = c.getString("idPlace");
							String namePlace = c.getString("namePlace");
							
										
							
							contour.add(new Points(Integer.parseInt(idPoint), Double.parseDouble(latitude),Double.parseDouble(longitude)));
							// Rows are taken four at a time: indexS runs 0 to 3, the fourth row
							// closes a Square and resets indexS to -1, which the increment below
							// turns back to 0. With 10 rows, rows 0-3 and 4-7 form two squares and
							// rows 8-9 stay in contour and are dropped. The square's id and place
							// come from its fourth row.
							if(indexS == lastPointIndex){
								Square square = new Square(Integer.parseInt(idSquare),contour,idPlace,namePlace);
								allSquare.add(square);
								contour = new ArrayList<Points>();
								indexS = -1;
							}
							
							indexS++;
							
						}
						// Any non-null result tells onPostExecute that the download succeeded.
						return "squares";
					}
										

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Reached on a non-zero error or a JSON failure; squares already added before an
				// exception are cleared by onPostExecute.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// Reset on every outcome so that a later fix may retry.
				isLookingForSquares = false;
				if (result == null) {
					// the squares didn't come: the next position asks for them again
					allSquare.clear();
					return;
				}
				hasLookForSquares = true;
				// Checks the fix that triggered the download right away instead of waiting for the
				// next one.
				handlePosition();
				
				
			}

		}
	      
	    /**
	     * Treats each square as the bounding box of its points, widened by 0.0002 degrees on every
	     * side, and reports the last square whose box contains the location. For corners spanning
	     * 45.0000 to 45.0010 latitude and 5.0000 to 5.0010 longitude, the box becomes 44.9998 to
	     * 45.0012 by 4.9998 to 5.0012, so a fix at 45.0011, 5.0005 matches.
	     */
	    public String isAvailablePlace(Location current_location, boolean gps){
		String inGoodLocation = "false";
		Double long_val = current_location.getLongitude();
		Double lat_val = current_location.getLatitude();
				
		ArrayList<Boolean> isInSquares = new ArrayList<Boolean>();
		int indexSquare = 0;
		// Stays -1 when no square matches.
		int goodIndexSquare = -1;
		
		for(Square cSquare : allSquare) {
			
			Double lat;
			Double lat_min=null;
			Double lat_max=null;
			Double long_min=null;
			Double long_max=null;
			Double lng;
			
			for(Points cPoint : cSquare.getPoints()){
				
				lat = cPoint.getLatitude();
				lng = cPoint.getLongitude();
				
				// The null start lets the first point set all four bounds.
				if(lat_min == null || lat_min > lat){
					lat_min = lat;
				}
				if(lat_max == null || lat_max < lat){
					lat_max = lat;
				}
				
				if(long_min == null || long_min > lng){
					long_min = lng;
				}
				
				if(long_max == null || long_max < lng){
					long_max = lng;
				}
				
			}
			double approx = 0.0002;
			
			lat_min -= approx;
			lat_max += approx;
			long_min -= approx;
			long_max += approx;
			
			if(lat_val >= lat_min && lat_val  <= lat_max && long_val >= long_min && long_val <= long_max){
				goodIndexSquare = indexSquare;
				isInSquares.add(true);
			}
			
			indexSquare++;
		}
		
		// isInSquares only ever holds true, so any entry means at least one match.
		for(boolean isIn : isInSquares){
			if(isIn){
				inGoodLocation = "true";
			}
		}
		
		// The literal string null fills the fields when nothing matched, keeping three parts for
		// the split in handlePosition.
		String idPl = "null";
		String namePl = "null";
		if(goodIndexSquare != -1){
			idPl = allSquare.get(goodIndexSquare).getIdPlace();
			namePl = allSquare.get(goodIndexSquare).getNamePlace();
		}
		
		return inGoodLocation+"§"+idPl+"§"+namePl;
	}

			/**
			 * Background Async Task loading all places and placing their markers on the map
			 * */
			class getAllPlaces extends AsyncTask<String, String, String> {

				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();

				}

				@Override
				protected String doInBackground(String... args) {
					// Building Parameters
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("target", "place"));   
		        	params.add(new BasicNameValuePair("strFunction", "getAllPlaces"));
					// getting JSON string from URL
					JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
					// Errors are reported from this background thread through fireGlobalError;
					// onPostExecute still runs and draws whatever markers exist.
					if (json == null) {
						fireGlobalError();
						return null;
					}

					try {

						int error = json.getInt("error");
			            	
						// Checking for SUCCESS TAG
						if (error == 0) {
							places = json.getJSONArray("places");

							for (int i = 0; i < places.length(); i++) {
								JSONObject c = places.getJSONObject(i);
								
								// Storing each json item in variable
								String name = c.getString("name");
								String latitude = c.getString("latitude");
								String longitude = c.getString("longitude");
								
								
								LatLng coord = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
								// Appended after the user marker added by getUserView, keeping
								// both lists aligned.
								markers.add(coord);
								nameMarkers.add(name);
							}
						}else{
							fireGlobalError();
						}
												

					} catch (JSONException e) {
						fireGlobalError();
					}

					return null;
				}

				@Override
				protected void onPostExecute(String result) {
			
					// onPostExecute already runs on the UI thread, so the runnable runs there too.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							FragmentManager manager = getFragmentManager();
							MapFragment frag = (MapFragment) manager.findFragmentById(R.id.map);
							map = frag.getMap();
							MarkerOptions markOpt;
							int index = 0;
							
							for (LatLng loc : markers) {

								// The user marker uses the avatar image instead of the place icon.
								if(nameMarkers.get(index).equals("isUserMarker")){
									markOpt = new MarkerOptions().position(loc).title("Vous êtes ici");
									
									// For an avatar file Fox.png, nameAvatarUser is map_Fox and
									// this becomes drawable/map_fox, which getIdentifier must
									// resolve to an existing drawable.
									String uri = "drawable/"+nameAvatarUser.toLowerCase();  // where myresource (without the extension) is the file
						               int imageResource = getResources().getIdentifier(uri, null, getPackageName());
						               Drawable res = getResources().getDrawable(imageResource);
						               
						               Bitmap b = ((BitmapDrawable) res).getBitmap();
						               
						               // Scales the avatar to 65 by 65 pixels without filtering.
						               Bitmap bitmapResized = Bitmap.createScaledBitmap(b, 65, 65, false);
					            	   markOpt.icon(BitmapDescriptorFactory.fromBitmap(bitmapResized));
					            	   
								}else{
									markOpt = new MarkerOptions().position(loc).title(nameMarkers.get(index));
									markOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon));
								}
								
									map.addMarker(markOpt);
									index++;
								
							}
							// Centres on the position from the intent, not on the live fix.
							CameraUpdate center=
								    CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(latUser),Double.parseDouble(longUser)));
								CameraUpdate zoom=CameraUpdateFactory.zoomTo(12.0f);

								map.moveCamera(center);
								// The centre is applied instantly, then the zoom to level 12 is
								// animated.
								map.animateCamera(zoom);
								
								loadingView.setVisibility(View.INVISIBLE);
						}
					});
					
				}

			}

			class getUserView extends AsyncTask<String, String, String> {
				 
		        @Override
		        protected void onPreExecute() {
		            super.onPreExecute();
		            // Stays visible until getAllPlaces hides it once markers are drawn.
		            loadingView.setVisibility(View.VISIBLE);
		        }
		 
		        @Override
		        protected String doInBackground(String... args) {
		            // Building Parameters
		            List<NameValuePair> params = new ArrayList<NameValuePair>();
		            params.add(new BasicNameValuePair("target", "user"));
		        	params.add(new BasicNameValuePair("strFunction", "getUserFullView"));
		        	params.add(new BasicNameValuePair("idUser", idConnectedUser));
		            // getting JSON string from URL
		        	JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
	       	 
		        	try {
		        		
		        		if (json != null) {
							int error = json.getInt("error");
			           	// Checking for SUCCESS TAG
							if (error == 0) {
			            		
								JSONObject userObj = json.getJSONObject("user");
								
								if(userObj != null){
									
									final String nameAvatarConnectedUser = 
											userObj.getString("nameAvatar");
									
									// The marker lists are changed and the next task is started on
									// the UI thread, since AsyncTask has to be executed from
									// there.
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// Strips the extension from the avatar file name:
											// Fox.png gives map_Fox. The name must contain a dot.
											nameAvatarUser = "map_"+nameAvatarConnectedUser.substring(0, nameAvatarConnectedUser.lastIndexOf('.'));
											
											
											LatLng coord = new LatLng(Double.parseDouble(latUser), Double.parseDouble(longUser));
											markers.add(coord);
											nameMarkers.add("isUserMarker");
											
											new getAllPlaces().execute();
											
										}
									});
									
									
								}else{
							// Pas d'utilisateur => error
									fireGlobalError();
		            	}
		            } else {
		            	// successful = 0
		            	fireGlobalError();
			            	}	 
		        			}else{
			            	// Something went wrong at all
		        				fireGlobalError();
		       	 	}
		        	} catch (JSONException e) {
		        		fireGlobalError();
		        	}
		            // The result is unused; all follow-up work is posted from inside this method.
		            return null;
		        }
		        
		        @Override
		        protected void onPostExecute(String result) { 
		    }
		    }


}
