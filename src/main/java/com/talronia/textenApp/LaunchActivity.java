/*
 * Decides where the app starts. It reads a stored user id from a private file; with no id it waits
 * three seconds and opens HomeActivity, and with one it asks for GPS and network fixes. The first
 * fix under 50 metres starts getAllSquares, which downloads nearby place squares into allSquare
 * and then calls handlePosition. handlePosition tests the fix against those squares, stops
 * location updates, asks the middleware to add or remove the user's hall session, and opens
 * LobbiesActivity or NoLobbiesActivity. Separately, onCreate registers for push messages once and
 * posts the registration id to the middleware.
 */
package com.talronia.textenApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import bolts.AppLinks;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the listener for both location providers, so fixes and provider changes from GPS
 * and the network all arrive in the callbacks below.
 */
public class LaunchActivity extends Activity implements LocationListener {
			
	/**
	 * Key of the registration id in the "UserDetails" preferences; an empty or missing value there
	 * makes onCreate register again.
	 */
	static final public String REG_ID = "regId";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * The whole content of configUser.xml. It stays null when the file is missing or empty, and it
	 * is sent as idUser by the hall-session and registration posts.
	 */
	String idConnectedUser;
	/**
	 * Set by handlePosition just before addUserHallSession runs, because that task reads this
	 * field as idHall.
	 */
	String idPlace;
	String namePlace;
	ScrollView scrollReloadGeo;
	/**
	 * Written by the registration background task, then read by its onPostExecute and by
	 * saveGcmRegisterId.
	 */
	String regId = "";
	Context currentContext;	
	GoogleCloudMessaging gcm;
	/**
	 * Stays null until onCreate or the Retry button fetches the service, which is why onDestroy
	 * checks it.
	 */
	private LocationManager lm = null;
	private double latitude;
	private double longitude;
	private double altitude;
	/**
	 * Radius of the last fix in metres; both the squares download and handlePosition require it to
	 * be below 50.
	 */
	private float accuracy;
	JSONParser jParser = new JSONParser();
	private static String texten_middleware = "https://api.example/middleware.php";
	JSONArray squares = null;
	/**
	 * Filled on a background thread by getAllSquares and emptied after a failed download.
	 * isAvailablePlace reads it only once hasLookForSquares is set.
	 */
	ArrayList<Square> allSquare = new ArrayList<Square>();
	/**
	 * True after a download succeeded; isLookingForSquares is true while one runs. Together they
	 * allow at most one running download and none after a success.
	 */
	boolean hasLookForSquares = false;
	boolean isLookingForSquares = false;
	/**
	 * Latest fix: getAllSquares sends its coordinates to the server, and handlePosition tests it
	 * and forwards it.
	 */
	Location currentUserLocationForGeo = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		
		// Kept for the toasts and for the registration task, which runs outside the activity's own
		// methods.
		currentContext = this;
    	
    	// GET DEVICE REGISTER ID
		registerUserForPushNotifications();
		
		FacebookSdk.sdkInitialize(getApplicationContext());
		// When the launch intent carries an App Links target, its URL is shown centred in a long
		// toast.
		Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
		if (targetUrl != null) {
			Toast toast = Toast.makeText(currentContext, targetUrl.toString(), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		
		Button btnGoToLobbies = (Button) findViewById(R.id.btnGoToLobbies);
		
		btnGoToLobbies.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent(LaunchActivity.this, LobbiesActivity.class);
    			// NEW_TASK with CLEAR_TASK empties the existing task, so Back from the new screen
    			// cannot return here; finish() ends this activity as well.
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
    					Intent.FLAG_ACTIVITY_CLEAR_TASK);
    			
    			Bundle b = new Bundle();
    			b.putString("idConnectedUser", idConnectedUser);
    			// Opens the lobbies screen with a fixed place id and name instead of one derived
    			// from the position.
    			b.putString("idPlace", "121");
    			b.putString("namePlace", "Sample Place");
    			intent.putExtras(b);
    			
    			startActivity(intent);
    			finish();
    		}
		});
				
		Button btnGoToMap = (Button) findViewById(R.id.btnGoToMap);
		
		btnGoToMap.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent(LaunchActivity.this, NoLobbiesActivity.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
    					Intent.FLAG_ACTIVITY_CLEAR_TASK);
    			
    			Bundle b = new Bundle();
    			b.putString("idConnectedUser", idConnectedUser);
    			
    			// Fixed coordinates sent as strings under the same keys that handlePosition uses
    			// for a real fix.
    			b.putString("latUser", "49.455879");
    			b.putString("longUser", "1.096186");
    			intent.putExtras(b);
    			
    			startActivity(intent);
    			finish();
    		}
		});
		
		scrollReloadGeo = (ScrollView) findViewById(R.id.scrollReloadGeo);
		Button btnRetry = (Button) findViewById(R.id.btnRetry);
		
		btnRetry.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
                // Retry repeats the GPS check from onCreate; on success it hides the panel that
                // fireGpsError showed.
                lm = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
                if(lm.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                    // With a 0 ms interval and 0 m distance, every fix from either provider
                    // reaches onLocationChanged. Only the GPS provider's state decides whether
                    // both are requested.
                    lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, LaunchActivity.this );
                    lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, LaunchActivity.this );
                    scrollReloadGeo.setVisibility(View.INVISIBLE);
                } else {
                    fireGpsError();
                }
    		}
		});

		//On vérifie si l'utilisateur possède un PROFIL local
		try {
			String FILENAME = "configUser.xml";
	
			// Reads from the app's private files; a missing file throws FileNotFoundException,
			// which leads to the delayed home screen below.
			FileInputStream fis = openFileInput(FILENAME);
		    InputStreamReader isr = new InputStreamReader(fis);
		    
		    BufferedReader bufferedReader = new BufferedReader(isr);
		    StringBuilder sb = new StringBuilder();
		    String line;
		    while ((line = bufferedReader.readLine()) != null) {
		        // readLine strips line breaks, so a file with several lines becomes one
		        // concatenated id.
		        sb.append(line);
		    }
		    bufferedReader.close();
		    
		    // An empty file is handled exactly like a missing one.
		    if(!sb.toString().equals("")){		    	
		    	// Si on récupère un id, l'utilisateur est connecté.
		    	idConnectedUser = sb.toString();
		    	
		    	// ON VERIFIE LE RESEAU			
		        if(!isNetworkAvailable()){
		        	// A missing network only produces a warning. The location flow still starts,
		        	// and the download waits until a later fix finds a network.
		        	String text = getResources().getString(R.string.lblNoInternet);
					Toast toast = Toast.makeText(currentContext, text, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
		        }
			        
			    //ON VERIFIE LE GPS
			    lm = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
			    if(lm.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			        lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this );
			        lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, this );
			    } else {
			        fireGpsError();
			    }
		    }
		    else{
			    // The 3000 ms wait runs on its own thread so the UI is not blocked; goToHome is
			    // then called from that thread.
			    new Thread() {
			    	   public void run() {
			    	      try {
			    		    sleep(3000);
							goToHome();
			    	      } catch (InterruptedException e) {
							e.printStackTrace();			    	    
			    	      } 
			    	   }			    	
			    	}.start();
		    }					
		}
		catch (FileNotFoundException e) {
			//Ici on ouvre l'activité home activity
			new Thread() {
		    	   public void run() {
		    	      try {
		    		    sleep(3000);
						goToHome();		    
		    	      } catch (InterruptedException e) {
						e.printStackTrace();
		    	      } 
		    	   }			    	
		    	}.start();
		}
		catch(IOException e1){
			
		}
	}

	//Check if Network is available
	private boolean isNetworkAvailable()  
	{  
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();  
	    // No active network gives null, which counts as unavailable.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();  
	} 
	
	public void goToHome(){
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		// Finishing removes the launch screen from the back stack.
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_launch, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without any action.
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	void fireGpsError() {
		// Posting to the UI thread lets callers on any thread show the retry panel, since views
		// may only change on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
	        	scrollReloadGeo.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the location manager from calling back into this destroyed activity.
        if ( lm != null ) lm.removeUpdates( this );
    }

	@Override
    public void onProviderDisabled( String provider ) {
		// Both providers are registered, so turning off either one, network included, shows the
		// retry panel.
		runOnUiThread(new Runnable() {
			public void run() {
				fireGpsError();
			}
		});
    }

	@Override
    public void onProviderEnabled( String provider ) {
        
    }

	@Override
    public void onStatusChanged( String provider, int status, Bundle extras ) {
		// Do nothing here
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
		// Every fix is stored, including inaccurate ones; only the checks below filter on
		// accuracy.
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
		accuracy = location.getAccuracy();
		currentUserLocationForGeo = location;
		
		// DOWNLOAD ALL SQUARES OF MAP
		if(isNetworkAvailable() && !hasLookForSquares && !isLookingForSquares && accuracy<50)
		{
			isLookingForSquares = true;
			new getAllSquares().execute();
		}
		
		// Runs on every fix; until the download succeeds it does nothing, and getAllSquares calls
		// it again on success so the triggering fix is still evaluated.
		handlePosition();
	}

	public void handlePosition()
	{
		// Requires downloaded squares and an accuracy under 50 m for the latest fix.
		if(hasLookForSquares && accuracy<50)
		{
			// CHECK IF THE USER IS IN ZONE OR NO TO GO IN THE TARGET ACTIVITY		
			String[] data = isAvailablePlace(currentUserLocationForGeo, true).split("§");
			String isValid = data[0];
			String idPlace = data[1];
			String namePlace = data[2];
					
			// Updates stop before navigating, so later fixes cannot enter here again and open
			// another screen.
			lm.removeUpdates(this);
			// Out of zone: the hall session is removed and NoLobbiesActivity receives the fix's
			// coordinates as strings.
			if(isValid.equals("false"))
			{
				// REMOVE USER FROM HALL SESSION IF USER FAR FROM TARGET ZONE
				new removeUserHallSession().execute();
				
				// THE USER IS OUT OF ZONE, SO WE GO TO TARGET ACTIVITY
				Intent intent = new Intent(this, NoLobbiesActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		    			Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    			
				Bundle b = new Bundle();
				b.putString("idConnectedUser", idConnectedUser);
				b.putString("latUser", String.valueOf(currentUserLocationForGeo.getLatitude()));
				b.putString("longUser", String.valueOf(currentUserLocationForGeo.getLongitude()));
				intent.putExtras(b);
				startActivity(intent);
			}
			else
			{
				// The local idPlace hides the field, so it is copied explicitly; the task started
				// next reads the field on its background thread.
				this.idPlace = idPlace;
				new addUserHallSession().execute();
				
				// THE USER IS IN ZONE, SO WE GO TO TARGET ACTIVITY
				Intent intent = new Intent(this, LobbiesActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		    			Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    			
				Bundle b = new Bundle();
				b.putString("idConnectedUser", idConnectedUser);
				b.putString("idPlace", idPlace);
				b.putString("namePlace", namePlace);
				intent.putExtras(b);
				startActivity(intent);
				finish();
			}
		}
	}

	// CHECK IF THE USER IS IN TARGET ZONE
	public String isAvailablePlace(Location currentLocation, boolean allPlaces)
	{
		// For each square, it builds a latitude/longitude box around the points, widens it by a
		// margin, and checks whether the location lies inside. It returns the outcome and the
		// matched place joined with "§".
		String inGoodLocation = "false";
		Double long_val = currentLocation.getLongitude();
		Double lat_val = currentLocation.getLatitude();
			
		ArrayList<Boolean> isInSquares = new ArrayList<Boolean>();
		
		// FIND ALL THE SQUARE IN THE USER ZONE
		int indexSquare = 0;
		int goodIndexSquare = -1;
		for (Square cSquare : allSquare) 
		{
			// GET ALL THE POINT OF EACH PLACE
			Double lat_min = null;
			Double long_min = null;
			Double lat_max = null;
			Double long_max = null;
			// Taking the min and max of the points gives the square's axis-aligned box. Each
			// square needs at least one point, which getAllSquares ensures by building them from
			// four.
			for (Points cPoint : cSquare.getPoints()) 
			{
				Double lat = cPoint.getLatitude();
				Double longi = cPoint.getLongitude();

				if((null == lat_min) || (lat_min > lat)){lat_min = lat;}
				if((null == lat_max) || (lat_max < lat)){lat_max = lat;}

				if((null == long_min) || (long_min > longi)){long_min = longi;}
				if((null == long_max) || (long_max < longi)){long_max = longi;}
			}

			// The margin is in degrees on every side. For example, points with latitudes 10.0000
			// to 10.0010 give a box of 9.9998 to 10.0012, so a user at 10.0011 counts as inside.
			double approximateFactor = 0.0002;

			lat_min = lat_min - approximateFactor;
			lat_max = lat_max + approximateFactor;
			long_min = long_min - approximateFactor;
			long_max = long_max + approximateFactor;

			// WE VERIFY IF THE USER IS IN PLACE, IF THAT'S TRUE, WE ADD IT IN THE ARRAY
			if((lat_val >= lat_min) && (lat_val <= lat_max)
					&& (long_val >= long_min) && (long_val <= long_max))
			{
				// When boxes overlap, the last matching square in list order supplies the place.
				goodIndexSquare = indexSquare;
				isInSquares.add(true);
			}	
			indexSquare++;
		}

		// VERIFY IF THE USER IS IN A SQUERE WHERE THERE'S A PLACE
		for (boolean isIn : isInSquares) 
		{
			// The list only ever holds true, so the result is "true" exactly when some box
			// matched, the same case as goodIndexSquare != -1.
			if(isIn)
			{
				inGoodLocation = "true";
			}
		}

		// RETURN THE VALUE INLOCATION AND THE INDEX OF THE SQUARE WHERE THE USER IS
		String idPlace = "null";
		String namePlace = "null";

		// Without a match, id and name stay the literal text "null".
		if(goodIndexSquare != -1)
		{
			idPlace = allSquare.get(goodIndexSquare).getIdPlace();
			namePlace = allSquare.get(goodIndexSquare).getNamePlace();
		}

		return inGoodLocation+"§"+idPlace+"§"+namePlace;
	}

	// CHECK THAT GOOGLE PLAY SERVICES ARE AVAILABLE
	private boolean checkPlayServices() 
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS returns false, without offering the user a way to resolve
		// it.
		if (resultCode != ConnectionResult.SUCCESS) 
		{
			return false;
		}
			return true;
	}

	// REGISTER FOR GCM
	private void registerUserForPushNotifications()
	{
		//Read the saved registration ID from Shared preferences
		SharedPreferences prefs = getSharedPreferences(
				"UserDetails", Context.MODE_PRIVATE);

		// Once an id is stored, later launches skip registration entirely.
		String registrationId = prefs.getString(REG_ID, "");

		if(TextUtils.isEmpty(registrationId))
		{
			//check for google play service APK
			if(checkPlayServices())
			{
				//Register the user as registrationID is empty
				registerInBackground();
			}
			else
				Log.i("error", "play services not enable");
		}
	}

	private void registerInBackground(){

		// register blocks on the network, so it runs in doInBackground; onPostExecute then runs on
		// the UI thread.
		new AsyncTask<Void,Void,String>(){

			@Override
			protected String doInBackground(Void... params) 
			{
				String msg = "";
				try 
				{
					// The instance is created on first use and reused afterwards.
					if(gcm == null) 
					{
						gcm = GoogleCloudMessaging.getInstance(currentContext);
					}
					regId = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Registration ID :" + regId;

				}catch (IOException ex) {
					// On failure regId keeps its previous value, normally empty, so onPostExecute
					// logs this message as an error.
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}
			
			@Override
			protected void onPostExecute(String msg) 
			{
				// Success is judged by the regId field, not by the message text.
				if(!TextUtils.isEmpty(regId))
					{
						storeRegIdinSharedPref(currentContext, regId);
						Log.i("success", msg);
		
					}
					else
					{
						Log.i("error", msg);
					}
				}
		}.execute(null,null,null);
	}
	

	private void storeRegIdinSharedPref(Context context, String regId) 
	{
		SharedPreferences prefs = getSharedPreferences(
		          "UserDetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(REG_ID, regId);
		// commit writes synchronously, so the id is saved before the server post starts.
		editor.commit();
		
		// The server receives regId together with idConnectedUser as it stands when the task runs.
		new saveGcmRegisterId().execute();
	}
	
	// CLASS TO REMOVE A USER FROM A HALL SESSION
	class removeUserHallSession extends AsyncTask<String, String, String> 
	{
        @Override
        protected String doInBackground(String... args) 
        {
        	// BUILDING PARAMETERS
            List<NameValuePair> params = new ArrayList<NameValuePair>();	            
             
			// "target" and "strFunction" select the middleware handler; the response is ignored
			// and the task returns null.
			params.add(new BasicNameValuePair("target", "user"));
			params.add(new BasicNameValuePair("strFunction", "removeUserHallSession"));
			params.add(new BasicNameValuePair("idUser", idConnectedUser));
             
            // GETTING JSON OBJECT
			jParser.makeHttpRequest(texten_middleware, "POST", params);
            
            return null;
        }
	}
	
	// CLASS TO ADD A USER IN A HALL SESSION
	class addUserHallSession extends AsyncTask<String, String, String> 
	{
        @Override
        protected String doInBackground(String... args) 
        {
        	// BUILDING PARAMETERS
            List<NameValuePair> params = new ArrayList<NameValuePair>();	            
             
			params.add(new BasicNameValuePair("target", "user"));
			params.add(new BasicNameValuePair("strFunction", "addUserHallSession"));
			params.add(new BasicNameValuePair("idUser", idConnectedUser));
			// idHall comes from the idPlace field that handlePosition set before starting this
			// task.
			params.add(new BasicNameValuePair("idHall", idPlace));
             
            // GETTING JSON OBJECT
			jParser.makeHttpRequest(texten_middleware, "POST", params);
            
            return null;
        }
	}
	
	// CLASS TO SAVE GCM REGISTER ID
	class saveGcmRegisterId extends AsyncTask<String, String, String> 
	{
        @Override
        protected String doInBackground(String... args) 
        {
        	// BUILDING PARAMETERS
            List<NameValuePair> params = new ArrayList<NameValuePair>();	            
             
			params.add(new BasicNameValuePair("target", "user"));
			params.add(new BasicNameValuePair("strFunction", "updateUserGcmRegisterId"));			
			params.add(new BasicNameValuePair("idUser", idConnectedUser));			
			// Both values are read from the fields when the task runs, not when it was created.
			params.add(new BasicNameValuePair("regId", regId));
             
            // GETTING JSON OBJECT
			jParser.makeHttpRequest(texten_middleware, "POST", params);
            
            return null;
        }
	}
	

	// CLASS TO GET ALL SQUARE
	class getAllSquares extends AsyncTask<String, String, String> 
	{
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
        }
        
        @Override
        protected String doInBackground(String... args) 
        {
        	// The stored fix is read on the background thread, and its coordinates let the server
        	// return only squares near the user.
        	String latUserVal = String.valueOf(currentUserLocationForGeo.getLatitude());
    		String longUserVal = String.valueOf(currentUserLocationForGeo.getLongitude());
             
            // BUILDING PARAMETERS
            List<NameValuePair> params = new ArrayList<NameValuePair>();	            
             
			params.add(new BasicNameValuePair("target", "place"));
			params.add(new BasicNameValuePair("strFunction", "getAllSquaresInPerimeter"));
			params.add(new BasicNameValuePair("latUser", latUserVal));
			params.add(new BasicNameValuePair("longUser", longUserVal));
             
            // GETTING JSON OBJECT
            JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
            // No response yields a null result, and onPostExecute then resets for another attempt.
            if (json == null) {
                return null;
            }
            
            try 
            {
                int error = json.getInt("error");
                 
                // A non-zero error skips the parsing and falls through to return null.
                if (error == 0) 
                {
					// LIST ALL squares
					squares = json.getJSONArray("squares"); 

					// LOOP THROUGH ALL squares, FOUR POINTS EACH
					int indexS = 0;
					// Each array row is one point; four consecutive rows make one square, so the
					// server must send each square's points together.
					ArrayList<Points> contour = new ArrayList<Points>();
					for (int i = 0; i < squares.length(); i++) 
					{
						JSONObject c = squares.getJSONObject(i);

						// STORE EACH CURRENT point USEFUL INFOS
						String idSquare = c.getString("idSquare");
						String idPoint = c.getString("idPoint");
						String latitude = c.getString("latitude");
						String longitude = c.getString("longitude");
						String idPlace = c.getString("idPlace");
						String namePlace = c.getString("namePlace");

						// CREATION OF A POINT
						contour.add(new Points(Integer.parseInt(idPoint),Double.parseDouble(latitude),Double.parseDouble(longitude)));

						// CREATION OF A SQUARE WELL FORMED
						if(indexS == 3)
						{
							// The square takes its idSquare, idPlace and namePlace from its fourth
							// row. indexS is set to -1 and then incremented to 0. For example, 10
							// rows give two squares from rows 0–3 and 4–7, and rows 8–9 are
							// dropped.
							Square square = new Square(Integer.parseInt(idSquare),contour,idPlace,namePlace);
							allSquare.add(square);
							contour = new ArrayList<Points>();
							indexS = -1;
						}
						indexS++;
					}
					// A non-null result is what onPostExecute treats as success.
					return "squares";
                }
            } 
            catch (JSONException e) 
            {
                // A parse error in the middle of the loop leaves earlier squares in allSquare; the
                // null result makes onPostExecute clear them.
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String result) 
        {
        	// Cleared in both outcomes, so a later fix may start a new download.
        	isLookingForSquares = false;
        	// Null covers no response, a non-zero error and a JSON failure.
        	if (result == null) {
        		// the squares didn't come: the next position asks for them again
        		allSquare.clear();
        		return;
        	}
        	// This is set on the UI thread after doInBackground has finished filling allSquare, so
        	// handlePosition sees the complete list.
        	hasLookForSquares = true;
        	
    		// Evaluates the stored fix at once instead of waiting for the next one.
    		handlePosition();
        }
	}
}
