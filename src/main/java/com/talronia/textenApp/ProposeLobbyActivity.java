/*
 * Lets a signed-in user propose a new place through five text fields, while watching the device
 * location to send the user into a place's lobby once they stand inside a known area. onResume
 * registers GPS and network updates. The first fix more accurate than 50 m starts getAllSquares,
 * which posts that position to the middleware and turns the rows it gets back into four-point
 * Square objects. After that, handlePosition checks each fix against the squares' bounding boxes;
 * on a hit it stops updates, starts addUserHallSession and replaces the task with LobbiesActivity.
 * Separately, the propose button runs proposePlace, which checks the fields, posts them to the
 * same endpoint and reports the outcome in a toast.
 */
package com.talronia.textenApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the LocationManager as its own listener in onResume and removed in onPause, so
 * the callbacks below only arrive while the screen is in the foreground.
 */
public class ProposeLobbyActivity extends Activity implements LocationListener{

	/** *************** CURRENT CONTEXT *************** **/
	Context currentContext;
	/** *************** GENERAL *************** **/
	RelativeLayout loadingView;
	Button btnPropose;
	EditText inputNamePlace, inputStreetPlace, inputZipPlace, inputCityPlace, inputCountryPlace;
	RelativeLayout lineName, lineStreet, lineZip, lineCity, lineCountry;
	TextView exclamationName, exclamationStreet, exclamationZip, exclamationCity, exclamationCountry;

	/** **************** VARIABLES ************* **/
	String idConnectedUser, idPlace;
	
	/** *************** JSON USER *************** **/
	JSONParser jParser = new JSONParser();
	/**
	 * Single endpoint for all three background tasks; each request picks the server action through
	 * its "target" and "strFunction" fields.
	 */
	private static String texten_middleware = "https://backend.example/middleware.php";
	
	
	/** *************** GPS MODE ****************** **/
	private LocationManager lm;
	private double longitude, latitude, altitude;
	/**
	 * Accuracy of the last fix in metres; both location gates below require it to be under 50.
	 */
	private float accuracy;
	/**
	 * hasLookForSquares becomes true only after a successful download; isLookingForSquares is true
	 * while a download runs. Both are read and written on the main thread, so at most one download
	 * is in flight and none start after a success.
	 */
	boolean hasLookForSquares = false;
	boolean isLookingForSquares = false;
    /**
     * Latest fix, read both by handlePosition and by the getAllSquares background thread when it
     * builds its request.
     */
    Location currentUserLocationForGeo=null;
    
    JSONArray squares = null;
    /**
     * Filled by getAllSquares, four points per entry, and emptied again when a download fails.
     */
    ArrayList<Square> allSquare = new ArrayList<Square>(); 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/** ************ HEADER ***************** **/
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/** ************* HEADER END ************ **/
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_propose_lobby);
		
		/** *************** DATA FROM PREVIOUS ACTIVITY *************** **/
		idConnectedUser = getIntent().getExtras().getString("idConnectedUser");
		
		/** *************** CURRENT CONTEXT ************** **/
		currentContext = this;
 		/** *************** LOADING SPINNER ************** **/
		loadingView = (RelativeLayout) findViewById(R.id.loadingView);
		
		/** *************** ACTIVITY ELEMENTS ************** **/
		btnPropose = (Button) findViewById(R.id.btnProposePlace);
		inputNamePlace = (EditText) findViewById(R.id.inputNamePlace);
		inputStreetPlace = (EditText) findViewById(R.id.inputStreetPlace);
		inputZipPlace = (EditText) findViewById(R.id.inputZipPlace);
		inputCityPlace = (EditText) findViewById(R.id.inputCityPlace);
		inputCountryPlace = (EditText) findViewById(R.id.inputCountryPlace);
		lineName = (RelativeLayout) findViewById(R.id.lineInputNamePlace);
		lineStreet = (RelativeLayout) findViewById(R.id.lineInputStreetPlace);
		lineZip = (RelativeLayout) findViewById(R.id.lineInputZipPlace);
		lineCity = (RelativeLayout) findViewById(R.id.lineInputCityPlace);
		lineCountry = (RelativeLayout) findViewById(R.id.lineInputCountryPlace);
		exclamationName = (TextView) findViewById(R.id.exclamationErrorNamePlace);
		exclamationStreet = (TextView) findViewById(R.id.exclamationErrorStreetPlace);
		exclamationZip = (TextView) findViewById(R.id.exclamationErrorZipPlace);
		exclamationCity = (TextView) findViewById(R.id.exclamationErrorCityPlace);
		exclamationCountry = (TextView) findViewById(R.id.exclamationErrorCountryPlace);
		
		/** ****** HANDLE TYPOGRAPHY ******* **/
		Typeface customBoldFont  = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Panton-Bold.otf");
		inputNamePlace.setTypeface(customBoldFont);
		inputStreetPlace.setTypeface(customBoldFont);
		inputZipPlace.setTypeface(customBoldFont);
		inputCityPlace.setTypeface(customBoldFont);
		inputCountryPlace.setTypeface(customBoldFont);
		
		/** *************** INITIALIZE VIEWS ************** **/	
		lineName.setBackgroundResource(R.color.greyLineHeader);
		lineStreet.setBackgroundResource(R.color.greyLineHeader);
		lineZip.setBackgroundResource(R.color.greyLineHeader);
		lineCity.setBackgroundResource(R.color.greyLineHeader);
		lineCountry.setBackgroundResource(R.color.greyLineHeader);
		exclamationName.setVisibility(View.INVISIBLE);
		exclamationStreet.setVisibility(View.INVISIBLE);
		exclamationZip.setVisibility(View.INVISIBLE);
		exclamationCity.setVisibility(View.INVISIBLE);
		exclamationCountry.setVisibility(View.INVISIBLE);
		
		/** *************** BACK BUTTON ***************** **/
		RelativeLayout btnBackPropose = (RelativeLayout) findViewById(R.id.fakeBackButton);
		btnBackPropose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		/** ************* PROPOSE PLACE *********** **/
		btnPropose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A fresh task per tap, because an AsyncTask instance can only be executed
					// once.
					new proposePlace().execute();
				}
			});
	}
	
	void fireGpsError(){
		// Posted through runOnUiThread so callers on any thread can show the toast.
		runOnUiThread(new Runnable() {
			public void run() {
				String lblNoLocalisation = getResources().getString(R.string.lblNoLocalisation);
				Toast toast = Toast.makeText(currentContext, lblNoLocalisation, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Both providers are requested only when GPS is enabled; zero minimum time and distance
		// ask for every update either provider produces.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,this);
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}else{
			fireGpsError();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// lm is always set by onResume, which the lifecycle runs before any onPause.
		lm.removeUpdates(this);
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		// Fires for either provider, so turning off only network location also shows the GPS
		// toast.
		runOnUiThread(new Runnable() {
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
		// All status values are accepted without reaction.
		switch (status) {
			case LocationProvider.AVAILABLE:
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				break;
			case LocationProvider.OUT_OF_SERVICE:
				break;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude=location.getLatitude();
		longitude=location.getLongitude();
		altitude=location.getAltitude();
		accuracy=location.getAccuracy();
		// Stored before the checks below so that getAllSquares and handlePosition work on this
		// fix.
		currentUserLocationForGeo = location;
		
		// With no download done yet, a fix of 30 m starts one, while a fix of 80 m waits for a
		// better one.
		if(hasLookForSquares == false && isLookingForSquares == false && accuracy < 50){
			isLookingForSquares = true;
			new getAllSquares().execute();
		}
		// Runs on every fix but does nothing until squares have been loaded.
		handlePosition();
	}	
	 
	 public void handlePosition(){
		 if(hasLookForSquares == true && accuracy < 50){
		    // isAvailablePlace always returns three "§"-separated parts, so indexes 0 to 2 exist
		    // even when nothing matched.
		    String[] checkLocalisation = isAvailablePlace(currentUserLocationForGeo, true).split("§"); 
			String isValid = checkLocalisation[0];
			String idPlace = checkLocalisation[1];
			String namePlace = checkLocalisation[2];
			if(isValid.equals("true")){
				// Stops updates first, so a following fix cannot trigger a second session and a
				// second lobby launch.
				lm.removeUpdates(this);
				// The local idPlace shadows the field, so the field is copied explicitly;
				// addUserHallSession reads the field.
				this.idPlace = idPlace;
				// The request's reply is ignored, and the activity finishes without waiting for
				// it.
				new addUserHallSession().execute();
				Intent lobbyActivity = new Intent(ProposeLobbyActivity.this, LobbiesActivity.class);  
				// Clears the existing task, so LobbiesActivity becomes the root and Back does not
				// return here.
				lobbyActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				Bundle b = new Bundle();
				b.putString("idConnectedUser", idConnectedUser);
				b.putString("idPlace", idPlace);
				b.putString("namePlace", namePlace);
				lobbyActivity.putExtras(b);
				startActivity(lobbyActivity);
				finish();
			}
		 }
	 }
	
	/**
	 * Builds each square's bounding box from its points and widens it by 0.0002 degrees on every
	 * side. For example, corners spanning latitude 48.0000 to 48.0010 and longitude 2.0000 to
	 * 2.0010 give a box from 47.9998 to 48.0012 and 1.9998 to 2.0012, so a fix at 48.0011, 2.0005
	 * counts as inside. Returns "true§idPlace§namePlace" for a match, otherwise "false§null§null".
	 */
	public String isAvailablePlace(Location currentUserLocationForGeo, boolean onlyAreaClose){
		  String inGoodLocation = "false";
		  /** ***** ASSIGN LONGITUDE AND LATITUDE ****** **/
		  Double long_val = currentUserLocationForGeo.getLongitude();
		  Double lat_val = currentUserLocationForGeo.getLatitude();
		  ArrayList<Boolean> isInSquares = new ArrayList<Boolean>();
		  /** ***** LOOPING IN LOCATIONS ******* **/
		  int indexSquare = 0;
		  int goodIndexSquare = -1;
		  for(Square cSquare : allSquare){
			  Double lat_min; Double lat_max; Double long_min; Double long_max;		
			  // Null means no point seen yet, so the first point sets all four bounds.
			  lat_max = lat_min = long_min = long_max = null;
			  for(Points cPoint : cSquare.getPoints()){
				Double lat = cPoint.getLatitude();  
				Double lon = cPoint.getLongitude();
				  // min lat
				  if(lat_min == null || lat_min > lat){lat_min = lat;}
				  // max lat
				  if(lat_max == null || lat_max < lat){lat_max = lat;}
				  // min long	  
				  if(long_min == null || long_min > lon){long_min = lon;}
				  // max long
				  if(long_max == null || long_max < lon){long_max = lon;}
			  }
			  Double squarePerimeter = 0.0002; 
			  lat_min = lat_min - squarePerimeter;
			  lat_max = lat_max + squarePerimeter;
			  long_min = long_min - squarePerimeter;
			  long_max = long_max + squarePerimeter;
			  if(lat_val >= lat_min && lat_val <= lat_max && long_val >= long_min && long_val <= long_max){
				  // A later match overwrites an earlier one, so the last matching square in list
				  // order supplies the id and name.
				  goodIndexSquare = indexSquare;
				  isInSquares.add(true);
			  }
			  indexSquare++;
		  }
		  /** **** LOOPING IN ARRAYLIST ********** **/
		  for(boolean isIn : isInSquares){
			  if(isIn == true){
				  inGoodLocation = "true";
			  }
		  }
		  
		  // The literal text "null" marks that no square matched, keeping the returned string at
		  // three parts.
		  String idPl = "null";
		  String namePl = "null";
		  if(goodIndexSquare != -1){
			  idPl = allSquare.get(goodIndexSquare).getIdPlace();
			  namePl = allSquare.get(goodIndexSquare).getNamePlace();
		  }
		  return inGoodLocation+"§"+idPl+"§"+namePl;
	  }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_propose_lobby, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	void fireGlobalError(){
		// Same centered long toast as fireGpsError, but with the generic error text.
		runOnUiThread(new Runnable() {
			public void run() {
				String lblError = getResources().getString(R.string.errorAppGlobal);
				Toast toast = Toast.makeText(currentContext, lblError, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}
	
	/** ************* CLASS THAT ADDS THE USER TO THE HALL SESSION ********* **/
	class addUserHallSession extends AsyncTask<String, String, String> {
		
		/**
		 * Sends the user id and the place id stored by handlePosition; the response is not read
		 * and the task returns null.
		 */
		@Override
		protected String doInBackground(String... params) {
			
			/** ******** JSON OBJECT *********** **/
			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			params2.add(new BasicNameValuePair("target", "user"));
			params2.add(new BasicNameValuePair("strFunction","addUserHallSession"));
			params2.add(new BasicNameValuePair("idUser",idConnectedUser));
			params2.add(new BasicNameValuePair("idHall",idPlace));
			jParser.makeHttpRequest(texten_middleware, "POST", params2);
			return null;
	    }
	}
	
	/** ************* CLASS TO PROPOSE A PLACE ********* **/
	class proposePlace extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			// Shown for the whole request and hidden again in onPostExecute, whatever the outcome.
			loadingView.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			final String nameVal = inputNamePlace.getText().toString();
			final String streetVal = inputStreetPlace.getText().toString();
			final String zipVal = inputZipPlace.getText().toString();
			final String cityVal = inputCityPlace.getText().toString();
			final String countryVal = inputCountryPlace.getText().toString();

			// Posted from this background thread before any red marking, so the main queue runs
			// the reset first and errors from an earlier attempt vanish.
			runOnUiThread(new Runnable() {
				public void run() {
					lineName.setBackgroundResource(R.color.greyLineHeader);
					lineStreet.setBackgroundResource(R.color.greyLineHeader);
					lineZip.setBackgroundResource(R.color.greyLineHeader);
					lineCity.setBackgroundResource(R.color.greyLineHeader);
					lineCountry.setBackgroundResource(R.color.greyLineHeader);
					exclamationName.setVisibility(View.INVISIBLE);
					exclamationStreet.setVisibility(View.INVISIBLE);
					exclamationZip.setVisibility(View.INVISIBLE);
					exclamationCity.setVisibility(View.INVISIBLE);
					exclamationCountry.setVisibility(View.INVISIBLE);
				}
			});
			
			Boolean validData = true;
			
			// Only length is tested, so a field of spaces counts as filled. Each empty field is
			// marked separately; with name and city empty, both lines turn red and nothing is
			// sent.
			if(nameVal.length() == 0){
				validData = false;
				runOnUiThread(new Runnable() {
					public void run() {
						lineName.setBackgroundResource(R.color.red);
						exclamationName.setVisibility(View.VISIBLE);
					}
				});
			}
			if(streetVal.length() == 0){
				validData = false;
				runOnUiThread(new Runnable() {
					public void run() {
						lineStreet.setBackgroundResource(R.color.red);
						exclamationStreet.setVisibility(View.VISIBLE);
					}
				});
			}
			if(zipVal.length() == 0){
				validData = false;
				runOnUiThread(new Runnable() {
					public void run() {
						lineZip.setBackgroundResource(R.color.red);
						exclamationZip.setVisibility(View.VISIBLE);
					}
				});
			}
			if(cityVal.length() == 0){
				validData = false;
				runOnUiThread(new Runnable() {
					public void run() {
						lineCity.setBackgroundResource(R.color.red);
						exclamationCity.setVisibility(View.VISIBLE);
					}
				});
			}
			if(countryVal.length() == 0){
				validData = false;
				runOnUiThread(new Runnable() {
					public void run() {
						lineCountry.setBackgroundResource(R.color.red);
						exclamationCountry.setVisibility(View.VISIBLE);
					}
				});
			}
			
			if(validData){
				/** ******* JSON OBJECT ************** **/
				List<NameValuePair> params2 = new ArrayList<NameValuePair>();
				params2.add(new BasicNameValuePair("target", "user"));
				params2.add(new BasicNameValuePair("strFunction","proposePlaceAuto"));
				params2.add(new BasicNameValuePair("namePlace",nameVal));
				params2.add(new BasicNameValuePair("streetPlace",streetVal));
				params2.add(new BasicNameValuePair("zipcodePlace",zipVal));
				params2.add(new BasicNameValuePair("cityPlace",cityVal));
				params2.add(new BasicNameValuePair("countryPlace",countryVal));
				params2.add(new BasicNameValuePair("idUser",idConnectedUser));
				// A null reply, an absent or non-integer "success" or any value other than 1 all
				// end in the generic error toast.
				JSONObject jobj = jParser.makeHttpRequest(texten_middleware, "POST", params2);
				/** ******* WHEN RESULT COMES ****** **/
				if(jobj != null){
					try {
						int successVal = jobj.getInt("success");
						if(successVal == 1){
							runOnUiThread(new Runnable() {
								public void run() {
									String lblPlaceProposed = getResources().getString(R.string.lbl_propose_success);
									Toast toast = Toast.makeText(currentContext, lblPlaceProposed, Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							});
						}else{
							fireGlobalError();
						}
					} catch (JSONException e) { 
						fireGlobalError(); 
					}
				}else{
					fireGlobalError();
				}
			}
			// The return value is unused; onPostExecute only hides the spinner.
			return null;
	    }
		
		@Override
	    protected void onPostExecute(String result) {
			loadingView.setVisibility(View.INVISIBLE);
	    }
	}
	
	
	/** ******* CLASS GETTING ALL SQUARE AREAS IN A PERIMETER ********* **/
	class getAllSquares extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			 // Reads the latest stored fix when the task runs, which onLocationChanged set before
			 // starting the task.
			 String latUserVal = String.valueOf(currentUserLocationForGeo.getLatitude()); 
			 String longUserVal = String.valueOf(currentUserLocationForGeo.getLongitude());
			
			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			params2.add(new BasicNameValuePair("target", "place"));
			params2.add(new BasicNameValuePair("strFunction","getAllSquaresInPerimeter"));
			params2.add(new BasicNameValuePair("latUser",latUserVal));
			params2.add(new BasicNameValuePair("longUser",longUserVal));
			/** ****** JSON CALL **************** **/
			JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params2);
			if(json == null){
				return null;
			}
			/** ****** WHEN RESULT COMES **********  **/
			try {
				// Only error 0 is treated as success; any other value falls through to a null
				// result.
				int error = json.getInt("error");
				if(error == 0){
					// The server sends one row per corner. Every four consecutive rows form one
					// Square, whose id, place id and name come from its fourth row. With ten rows,
					// rows 0 to 3 and 4 to 7 give two squares, and rows 8 and 9 are dropped.
					squares = json.getJSONArray("squares");
					int indexS = 0;
					ArrayList<Points> contour = new ArrayList<Points>();
					/** **** LOOPING IN SQUARES *************** **/
					for(int i = 0; i < squares.length(); i++){
						JSONObject aSquare = squares.getJSONObject(i);
							// getting id square
							String idSquare = aSquare.getString("idSquare");
							// getting id point
							String idPoint = aSquare.getString("idPoint");
							// getting latitude
							String latitude = aSquare.getString("latitude");
							// getting longitude
							String longitude = aSquare.getString("longitude");
							//getting id place
							String idPlace = aSquare.getString("idPlace");
							// getting name place
							String namePlace = aSquare.getString("namePlace");
							Points currentPoint = new Points(Integer.parseInt(idPoint),Double.parseDouble(latitude),Double.parseDouble(longitude));
							contour.add(currentPoint);
							if(indexS == 3){
								Square place = new Square(Integer.parseInt(idSquare),contour,idPlace,namePlace);
								allSquare.add(place);
								contour = new ArrayList<Points>();
								// Set to -1 so the increment below brings the counter back to 0
								// for the next square.
								indexS = -1;
							}
							indexS++;
						}
						// A non-null result signals success to onPostExecute; all other paths
						// return null.
						return "squares";
					}	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			return null;     
		}
			
		@Override
		protected void onPostExecute(String result) {
			// Cleared on both outcomes, so after a failure the next sufficiently accurate fix can
			// start another download.
			isLookingForSquares = false;
			if(result == null){
				// the squares didn't come: the next position asks for them again
				allSquare.clear();
				return;
			}
			// Only reached on success; from then on no more downloads start for this activity, and
			// the last stored fix is tested at once instead of waiting for a new one.
			hasLookForSquares = true;
			handlePosition();
	    }
	}
}
