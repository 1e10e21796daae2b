/*
 * Shows the auto lobbies and rooms of one place, lets the user create a room there, and watches
 * the device position so the user follows the place they stand in. onCreate either takes the place
 * from the intent extras and starts loading, or, when idConnectedUser is "needReload", reads the
 * user id from configUser.xml and waits for a location fix to pick the place. Loading is a chain
 * of AsyncTasks: getAllAutoLobbiesLinked fills dataList with "lobby§..." rows, then starts
 * getAllRooms, which appends "room§..." rows and binds them all to the list adapter. Fixes more
 * precise than 50 m fetch the surrounding squares once, and handlePosition then checks the
 * position against their bounding boxes to keep the place, switch to another one or leave. Every
 * server call is a POST of name/value pairs to the middleware URL, with "target" and "strFunction"
 * choosing the operation.
 */
package com.talronia.textenApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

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
 * Registers itself as the LocationListener, so every fix from the GPS and network providers
 * arrives in onLocationChanged on this instance.
 */
public class LobbiesActivity extends Activity implements LocationListener {

	private double latitude;
	private double longitude;
	private double altitude;
	/**
	 * Accuracy of the last fix in metres, as reported by Location; onLocationChanged and
	 * handlePosition ignore fixes whose value is 50 or more.
	 */
	private float accuracy;	
	
	// URL of the middleware server
	private static String texten_middleware = "https://api.example/middleware.php";
	    
	/**
	 * Assigned in needReloadUserData or onResume; onPause and handlePosition call removeUpdates on
	 * it, so those paths expect it to be set.
	 */
	private LocationManager lm;
	
	/**
	 * idConnectedUser holds either a user id or the marker "needReload"; idPlace and namePlace are
	 * the current place, sent to the server and handed on to the next activities.
	 */
	String idConnectedUser,idPlace,namePlace;
	EditText inputTitle,inputNbPart,inputDescription; 
	RelativeLayout lineTitle,lineNbPart,loadingView;
	TextView exclamationTitle,exclamationNbPart,exclamationDescription;
	/**
	 * Counts only room rows added by getAllRooms; zero makes the "no lobbies" layout visible even
	 * when lobby rows exist.
	 */
	int nbRooms;
	Context currentContext;
	/**
	 * Rows for the list adapter, fields joined by "§" with "lobby" or "room" as first field; lobby
	 * rows come first because getAllRooms appends after them.
	 */
	ArrayList<String> dataList;
	/**
	 * True from onCreate until the first onResume, which then skips a reload because onCreate
	 * already started one.
	 */
	Boolean firstLoad;
	
	ArrayList<String> roomsList;
	
	Boolean needScreenshot = false;
	Boolean needTakeScreenshot = false; 
	
	/**
	 * True from needReloadUserData until the first usable position sets the place or getAllRooms
	 * finishes; while true, onResume does not reread the config and handlePosition adopts the
	 * found place instead of comparing against it.
	 */
	Boolean reloadInPorgress = false;
	
	LobbiesActivity instance = null;
	
	/**
	 * One parser shared by every task in this activity, so requests from several tasks go through
	 * the same object.
	 */
	JSONParser jParser = new JSONParser();	
	JSONArray rooms = null;
	JSONArray autoLobbies = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView adds the content, so this
		// call stays ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lobbies);
		
		instance = this;
		firstLoad = true;
		currentContext = this;
		inputTitle = (EditText) findViewById(R.id.inputTitleRoom);
		inputNbPart = (EditText) findViewById(R.id.inputNbPart);		
		inputDescription = (EditText) findViewById(R.id.inputDescr);
		lineTitle = (RelativeLayout) findViewById(R.id.lineInputTitle);
		lineNbPart = (RelativeLayout) findViewById(R.id.lineInputNbPart);
		exclamationTitle = (TextView) findViewById(R.id.exclamationErrorTitle);
		exclamationNbPart = (TextView) findViewById(R.id.exclamationErrorNbPart);
		exclamationDescription = (TextView) findViewById(R.id.exclamationErrorDescr);
		
		lineTitle.setBackgroundResource(R.color.greyLineHeader);
		lineNbPart.setBackgroundResource(R.color.greyLineHeader);
		exclamationTitle.setVisibility(View.INVISIBLE);
		exclamationNbPart.setVisibility(View.INVISIBLE);
		exclamationDescription.setVisibility(View.INVISIBLE);	
		
		Button btnCreateRoom = (Button) findViewById(R.id.btnCreateRoom);
		// Loading custom font
		Typeface customBoldFont = Typeface.createFromAsset(getApplicationContext()
						                    .getAssets(),"fonts/Panton-Bold.otf");
		// Change font of button
		btnCreateRoom.setTypeface(customBoldFont);
		
		btnCreateRoom.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View view) {
			
				 // The button stays disabled until addRoom's onPostExecute enables it again, so
				 // repeated taps cannot send the same room twice.
				 btnCreateRoom.setEnabled(false);
				 new addRoom().execute();
			 }
		});
		
		loadingView = (RelativeLayout) findViewById(R.id.loadingView);
		
		Button btnGoProfile = (Button) findViewById(R.id.btnGoProfile);
		btnGoProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Hands the current user and place to ProfileActivity, with "from" telling it that
				// it was opened from this screen.
				Intent intent = new Intent(LobbiesActivity.this, ProfileActivity.class);
				Bundle b = new Bundle();
				b.putString("idConnectedUser", idConnectedUser);
				b.putString("idPlace", idPlace);	
				b.putString("namePlace", namePlace);	
				b.putString("from", "lobbies");
				intent.putExtras(b);
				LobbiesActivity.this.startActivity(intent);
			}
		});
		
		Button btnRefresh = (Button) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Reruns the whole chain; getAllRooms follows on its own from the lobby task's
				// onPostExecute.
				new getAllAutoLobbiesLinked().execute();
			}
		});
		
		ImageView btnShowAddPanel = (ImageView) findViewById(R.id.btnShowAddPanel);
		btnShowAddPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    
				 // The appear animation is started on the panel and then the panel is made
				 // visible, so it slides in instead of popping up.
				 Animation appearAnim = AnimationUtils.loadAnimation(currentContext, R.anim.appear);
				 ScrollView scrollNewRoom= (ScrollView)findViewById(R.id.scrollNewRoom);
				 scrollNewRoom.startAnimation(appearAnim);  
				 scrollNewRoom.setVisibility(View.VISIBLE);
			}
		});
		
		ImageView btnClosePanel = (ImageView) findViewById(R.id.btnClosePanel);
		btnClosePanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				 // Hides the soft keyboard using the tapped view's window token before the panel
				 // goes away, since a text field in it may still have focus.
				 InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				 Animation disappearAnim = AnimationUtils.loadAnimation(currentContext, R.anim.disappear);
				 ScrollView scrollNewRoom= (ScrollView)findViewById(R.id.scrollNewRoom);
				 scrollNewRoom.setVisibility(View.INVISIBLE);
				 scrollNewRoom.startAnimation(disappearAnim);  
			}
		});
		
		// Change font of inputs
		inputTitle.setTypeface(customBoldFont);
		inputNbPart.setTypeface(customBoldFont);
		inputDescription.setTypeface(customBoldFont);
		
		// List of lobbies and rooms to display
		dataList = new ArrayList<String>();
		
		// Get passed arguments
		Bundle b = getIntent().getExtras();
		// The string "needReload" in place of a user id means no place was passed; the user id
		// then comes from the config file and the place from the next location fix.
		idConnectedUser = b.getString("idConnectedUser");
		
		if(!idConnectedUser.equals("needReload"))
		{
			idPlace = b.getString("idPlace");
			namePlace = b.getString("namePlace");		
			
			TextView txtNameLobby = (TextView) findViewById(R.id.txtNameLobby);
			txtNameLobby.setText("\"" + namePlace + "\"");
		
			// Starts the lobby load right away for a known place; the location requests are made
			// later in onResume.
			new getAllAutoLobbiesLinked().execute();
		}
		else
		{	
			needReloadUserData();
		}
	}
	
	/**
	 * Returns true only when there is an active network and it reports being connected; no active
	 * network gives false.
	 */
	private boolean isNetworkAvailable() {
	      
		ConnectivityManager connectivityManager 
	           = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	   
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Ends the user's hall session on the server, then brings up HomeActivity with CLEAR_TOP and
	 * NEW_TASK and finishes this activity so Back does not return here.
	 */
	public void goToHome()
	{
		new removeUserHallSession().execute();
		
		Intent intent = new Intent(LobbiesActivity.this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
		LobbiesActivity.this.startActivity(intent);
		finish();
	}
	
	/**
	 * Reads configUser.xml whole, joining lines with no separator, so a file holding "42" and a
	 * newline yields "42", and takes that text as the user id. A missing or empty file sends the
	 * user home; an IOException while reading is ignored and leaves reloadInPorgress set.
	 */
	private void needReloadUserData() {
		
		reloadInPorgress = true;		
		
		try
		{
		    // First open the configUser.xml file
			String FILENAME = "configUser.xml";
			
			// Open and read the file
			FileInputStream fis = openFileInput(FILENAME);			
			InputStreamReader isr = new InputStreamReader(fis);			
			BufferedReader bufferedReader = new BufferedReader(isr);			
			StringBuilder sb = new StringBuilder();			
			
			// Read config file
			String line;
			while ((line = bufferedReader.readLine()) != null)
				sb.append(line);
			bufferedReader.close();
			
			// A non-empty id continues even without network; the no-internet toast is only a
			// warning and location updates are still requested.
			if(!sb.toString().equals(""))
			{
				idConnectedUser = sb.toString();
				
				if(!isNetworkAvailable())
				{
					String text = getResources().getString(R.string.lblNoInternet);			
					Toast toast = Toast.makeText(currentContext, text, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				
				lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		 		
		 		// Both providers are requested only when GPS is enabled, with zero minimum time
		 		// and distance so every fix reaches onLocationChanged; without GPS only the error
		 		// toast shows.
		 		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
		 		{
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
					lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);	
		 		}
		 		else
		 			fireGpsError();
		 	}
		 	else
		 		goToHome();
		}
		catch(FileNotFoundException e)
		{
			goToHome();
		}
		catch(IOException ioe)
		{}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_lobbies, menu);
		return true;
	}
	
	/**
	 * Posts the toast through runOnUiThread, so it can be called from location callbacks or
	 * background work alike.
	 */
	void fireGpsError(){
		
		runOnUiThread(new Runnable() {
	         public void run() 
	         {
	        	String text = getResources().getString(R.string.lblNoLocalisation);			
				Toast toast = Toast.makeText(currentContext, text, Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.CENTER, 0, 0);
    			toast.show();
	         }
	    });
	}
	
	/**
	 * Both are recreated in every onResume and unregistered in onPause, keeping exactly one
	 * registration while the activity is in front.
	 */
	IntentFilter intentHalls;
    ReceiverLobbies customReceiver;
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Any broadcast with this action reloads the lobby list through the receiver below.
		intentHalls = new IntentFilter("com.talronia.textenApp.INTENT_HALL");	
		
		customReceiver = new ReceiverLobbies() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// Reload the lobbies when a hall update is broadcast
				new getAllAutoLobbiesLinked().execute();
	        }
    	};
        
		// Register the receiver
		registerReceiver(customReceiver, intentHalls );
		
		// With a known place, resume reloads the list (except the first time) and restarts
		// location updates that onPause removed.
		if(!idConnectedUser.equals("needReload"))
		{
			// Reload auto lobbies if needed
			if(firstLoad)
				firstLoad = false;
			else
				new getAllAutoLobbiesLinked().execute();
			
			lm = (LocationManager) getSystemService(LOCATION_SERVICE);
	 		
	 		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
	 		{
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);	
	 		}
	 		else
	 			fireGpsError();
		}
		else
		{
			// While a reload is still waiting for its first position, resuming does not read the
			// config and request updates a second time.
			if(!reloadInPorgress)
				needReloadUserData();
		}
	}	
	
	@Override
    protected void onPause() {
     
		// Unregisters the receiver and stops location updates, so no broadcasts or fixes are
		// handled while paused; onResume requests both again.
		super.onPause();
        
        // Unregister the receiver
		unregisterReceiver(customReceiver);
        
		lm.removeUpdates(LobbiesActivity.this);
    }
	
	@Override
	public void onProviderDisabled(String provider) {
		
		runOnUiThread(new Runnable() {
	         public void run() 
	         {
	        	// fireGpsError posts to the UI thread itself, so this outer runOnUiThread only
	        	// adds one more hop.
	        	fireGpsError();
	         }
	    });
	}

	@Override
	public void onProviderEnabled(String provider) {				
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
		// Every provider status is ignored; the cases only name the states.
		switch (status)
		{
			case LocationProvider.OUT_OF_SERVICE : // out of service
				break;

			case LocationProvider.AVAILABLE : // restarted
				break;

			case LocationProvider.TEMPORARILY_UNAVAILABLE : // temporarily down
				break;

			default :
		}
	}
	
	/**
	 * Filled by getAllSquares from groups of four points and read by isAvailablePlace; cleared
	 * when a fetch fails so a retry starts from empty.
	 */
	ArrayList<Square> allSquare = new ArrayList<Square>();
	JSONArray squares = null;
	/**
	 * hasLookForSquares turns true once a fetch succeeds; isLookingForSquares is true while one
	 * runs, so at most one fetch is in flight and none start after a success.
	 */
	boolean hasLookForSquares = false; 
	boolean isLookingForSquares = false;
	 
	/**
	 * Latest fix, read by getAllSquares for the request and by handlePosition for the place check.
	 */
	Location currentUserLocationForGeo = null;
	
	@Override
	public void onLocationChanged(Location location) {
		
		 latitude = location.getLatitude();
		 longitude = location.getLongitude();
		 altitude = location.getAltitude();
		 accuracy = location.getAccuracy();
		 currentUserLocationForGeo = location;
		 
		 // Squares are fetched only around a position better than 50 m, so the server gets a
		 // usable centre for its perimeter search.
		 if(!hasLookForSquares && !isLookingForSquares)
		 {
			 // Fetch squares once the position is precise enough
			 if(accuracy < 50)
			 {
				 isLookingForSquares = true;
				 new getAllSquares().execute();
			 }
		 }
		
		// Runs for every fix; until squares are loaded, handlePosition does nothing.
		handlePosition();
	}
	
	/**
	 * Lays the view out at its layout-param size and draws it into a new ARGB_8888 bitmap of the
	 * given width and height.
	 */
	public static Bitmap loadBitmapFromView(View v, int width, int height) {
	    Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
	    Canvas c = new Canvas(b);
	    v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
	    v.draw(c);             
	    return b;
	}
	
	/**
	 * Decides what the current position means for the shown place, once squares are loaded and the
	 * fix is under 50 m. During a reload it adopts the place found and loads its lists. Otherwise,
	 * outside every square it ends the session and opens NoLobbiesActivity; inside a square whose
	 * place name differs from namePlace it switches session and restarts this activity; with the
	 * same name nothing changes.
	 */
	public void handlePosition()
	{
		if(hasLookForSquares)
		{				
			// Only use precise enough positions
			 if(accuracy < 50)
			 {			      
			      String isValidPlace = isAvailablePlace(currentUserLocationForGeo, true);	   			      
				 
			      // isAvailablePlace always returns three "§"-separated fields, e.g.
			      // "true§12§Cafe" gives isValid "true", idPlace "12" and the name "Cafe".
			      String[] val = isValidPlace.split("§");
			      String isValid = val[0];
			      String idPlace = val[1];
			      final String namePlaceVal = val[2];
			      	   			      
				  // The first usable fix of a reload sets the place from it; with no matching
				  // square the place becomes the strings "null" and "null".
				  if(reloadInPorgress)
				  {
					  // the lobby is reloaded once, the next positions only follow the user
					  reloadInPorgress = false;
					  this.idPlace = idPlace;
					  this.namePlace = namePlaceVal;
					  
					  runOnUiThread(new Runnable() 
					  {
					         public void run() 
					         {
					        	 TextView txtNameLobby = (TextView) findViewById(R.id.txtNameLobby);
					 			 txtNameLobby.setText("\"" + namePlace + "\"");
					 			
					 			 // Starts the list load after the lobby name is shown, with
					 			 // idPlace already set from the position.
					 			 new getAllAutoLobbiesLinked().execute();
					         }
					  });
				  }
				  else
				  {
					  // Leaving every square stops updates first so no further fix can trigger
					  // this again while NoLobbiesActivity starts with the user's coordinates.
					  if(isValid.equals("false"))
					  {
						  // Remove position update
					      lm.removeUpdates(LobbiesActivity.this);
					      
					      // Remove user session
							new removeUserHallSession().execute();
						  
						  Intent intent = new Intent(LobbiesActivity.this, NoLobbiesActivity.class);		
						  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
						  
						  Bundle b = new Bundle();
						  b.putString("idConnectedUser", idConnectedUser);
						  
						  b.putString("latUser", String.valueOf(currentUserLocationForGeo.getLatitude()));
						  b.putString("longUser", String.valueOf(currentUserLocationForGeo.getLongitude()));
						
						  intent.putExtras(b);
						  
						  LobbiesActivity.this.startActivity(intent);
	
					  }
					  else
					  {
						  // Places are compared by name, so a square of the same name with a
						  // different id keeps the user where they are.
						  if(!namePlace.equals(namePlaceVal))
						  {
							  // Remove position update
						      lm.removeUpdates(LobbiesActivity.this);
						      
						      // idPlace is set before the task starts because the task reads the
						      // field when it runs and sends it as the new hall.
						      this.idPlace = idPlace;
						      
						      // Change user session
								new removeUserHallSessionAndAddNewOne().execute();
					
							  // Restarts this activity with the new place in its extras; finish
							  // removes the old instance so only one copy follows the user.
							  Intent intent = new Intent(LobbiesActivity.this, LobbiesActivity.class);		
							  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );					
							  
							  Bundle b = new Bundle();
							  b.putString("idConnectedUser", idConnectedUser);
							  b.putString("idPlace", idPlace);
							  b.putString("namePlace", namePlaceVal);
							  intent.putExtras(b);
							  
							  LobbiesActivity.this.startActivity(intent);
							  
							  finish();
						  }
					  }
				  }
			 }
		}
	}
	
	/**
	 * Builds, for each square, the bounding box of its points widened by 0.0002 degrees on every
	 * side, and tests whether the location lies inside it, edges included. Returns
	 * "inside§idPlace§namePlace", where id and name come from the last matching square in list
	 * order, or "false§null§null" when none matches.
	 */
	public String isAvailablePlace(Location location, boolean gps)
	  {
	      String inGoodLocation = "false";
	      
	      Double long_val = location.getLongitude();
	      Double lat_val = location.getLatitude();
	      Double lat_min = null, long_min = null, lat_max = null, long_max = null, lat, lng;
	      ArrayList<Boolean> isInSquares = new ArrayList<Boolean>();
	      
	      int goodIndexSquare = -1;
	      int indexSquare = 0;
	      
	      for(Square cSquare : allSquare)
	      {
	          lat_min = null;
	          long_min = null;
	          lat_max = null;
	          long_max = null;
	              
	          for(Points  cPoint : cSquare.getPoints())
	          {
	            lat = cPoint.getLatitude();
	            lng = cPoint.getLongitude();
	            
	            if(lat_min == null || lat_min > lat)
	                lat_min = lat;
	            
	            if(lat_max == null || lat_max < lat)
	                lat_max = lat;
	            
	            if(long_min == null || long_min > lng)
	                long_min = lng;
	            
	            if(long_max == null || long_max < lng)
	                long_max = lng;
	          }
	          
	          // Example: points with latitudes 48.8500 to 48.8510 give a box from 48.8498 to
	          // 48.8512, so a fix at 48.8499 still counts as inside.
	          lat_min -= 0.0002;
	          lat_max += 0.0002;
	          long_min -= 0.0002;
	          long_max += 0.0002;
	          
	          if(lat_val >= lat_min && lat_val <= lat_max && long_val >= long_min && long_val <= long_max)
	          {
	              goodIndexSquare = indexSquare;
	              isInSquares.add(true);
	          }
	          
	          indexSquare++;
	      }
	      
	      // The list only ever receives true entries, so any element at all means the location is
	      // in some square.
	      for(Boolean isIn : isInSquares)
	      {
	          if(isIn)
	              inGoodLocation = "true";
	      }
	      
	      // The literal string "null" stands for no place, so the result can always be split into
	      // three fields.
	      String idPl = "null";
	      String namePl = "null";
	      
	      if(goodIndexSquare != -1)
	      {
	          idPl = allSquare.get(goodIndexSquare).getIdPlace();
	          namePl = allSquare.get(goodIndexSquare).getNamePlace();
	      }
	      
	      return inGoodLocation + "§" + idPl + "§" + namePl;
	  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is consumed without doing anything; other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the generic error toast through runOnUiThread, so background doInBackground code can
	 * call it directly.
	 */
	void fireGlobalError()
	{
		runOnUiThread(new Runnable() {
	         public void run() 
	         {
	        	String text = getResources().getString(R.string.errorAppGlobal);			
				Toast toast = Toast.makeText(currentContext, text, Toast.LENGTH_LONG);
     			toast.setGravity(Gravity.CENTER, 0, 0);
     			toast.show();
	         }
	    });        
	}
	
	/**
	 * Tells the server to move the user's hall session to idPlace; the response is not read, and
	 * idPlace is read only when doInBackground runs.
	 */
	class removeUserHallSessionAndAddNewOne extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("target", "user"));
			params.add(new BasicNameValuePair("strFunction", "removeUserHallSessionAndAddNewOne"));
			params.add(new BasicNameValuePair("idUser", idConnectedUser));
			params.add(new BasicNameValuePair("idHall", idPlace));
			
			// Getting JSON Object
			jParser.makeHttpRequest(texten_middleware, "POST", params);
			
			return null;
		}
	}
	
	/**
	 * Ends the user's hall session on the server, sending only the user id; the response is not
	 * read.
	 */
	class removeUserHallSession extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("target", "user"));
			params.add(new BasicNameValuePair("strFunction", "removeUserHallSession"));
			params.add(new BasicNameValuePair("idUser", idConnectedUser));
			
			// Getting JSON Object
			jParser.makeHttpRequest(texten_middleware, "POST", params);
			
			return null;
		}
	}
	
	/**
	 * Creates a room from the panel fields: onPreExecute shows the loading overlay, doInBackground
	 * validates and posts, and on success opens ChatActivity. onPostExecute hides the overlay and
	 * re-enables the button for valid and invalid input alike.
	 */
	class addRoom extends AsyncTask<String, String, String> {

		@Override
        protected void onPreExecute() {
            
            super.onPreExecute();	            
           
            loadingView.setVisibility(View.VISIBLE);
        }
		
		@Override
		protected String doInBackground(String... args) {
			
			final Integer maxParticipantPossible = 10;
			
			// Error marks from a previous attempt are reset first, so only the fields failing this
			// time end up red.
			runOnUiThread(new Runnable() {
		         public void run() 
		         {
		        	lineTitle.setBackgroundResource(R.color.greyLineHeader);
					lineNbPart.setBackgroundResource(R.color.greyLineHeader);
					exclamationTitle.setVisibility(View.INVISIBLE);
					exclamationNbPart.setVisibility(View.INVISIBLE);
					exclamationDescription.setVisibility(View.INVISIBLE);	
		         }
		    });
			
			String nameVal = inputTitle.getText().toString();
			String nbPartcipantsVal = inputNbPart.getText().toString();
			String descriptionVal = inputDescription.getText().toString();

			// Every check runs and marks its own field, so several errors can show at once; the
			// request is sent only if none failed.
			boolean valid = true;
			
			// Check is a valid name
			if(nameVal.length() == 0)
			{
				valid = false;
				
				runOnUiThread(new Runnable() {
			         public void run() 
			         {
						lineTitle.setBackgroundResource(R.color.red);
						exclamationTitle.setVisibility(View.VISIBLE);
			         }
			    });
			}
			// Check name is not too long
			else if(nameVal.length() > 30)
			{	
				valid = false;
				
				runOnUiThread(new Runnable() {
			         public void run() 
			         {
						lineTitle.setBackgroundResource(R.color.red);
						exclamationTitle.setVisibility(View.VISIBLE);
						
						String txtErrorNameSize = getResources().getString(R.string.nameRoomSizeError);			
						Toast toast = Toast.makeText(currentContext, txtErrorNameSize, Toast.LENGTH_LONG);
		    			toast.setGravity(Gravity.CENTER, 0, 0);
		    			toast.show();
			         }
			    });
			}
			
			// Check description is not too long only if not empty
			if(descriptionVal.length() > 0)
			{
				// A description may be empty or up to 100 characters; 101 characters is rejected.
				if(descriptionVal.length() > 100)
				{	
					valid = false;
					
					runOnUiThread(new Runnable() {
				         public void run() 
				         {
							exclamationDescription.setVisibility(View.VISIBLE);
							
							String txtErrorDescrSize = getResources().getString(R.string.descrRoomSizeError);			
							Toast toast = Toast.makeText(currentContext, txtErrorDescrSize, Toast.LENGTH_LONG);
			    			toast.setGravity(Gravity.CENTER, 0, 0);
			    			toast.show();
				         }
				    });
				}
			}						
			
			// Check is a valid participants number
			if(!isInteger(nbPartcipantsVal) 
			|| (Integer.parseInt(nbPartcipantsVal) <= 1 || Integer.parseInt(nbPartcipantsVal) > maxParticipantPossible))
			{
				valid = false;
				
				runOnUiThread(new Runnable() {
			         public void run() 
			         {
						lineNbPart.setBackgroundResource(R.color.red);
						exclamationNbPart.setVisibility(View.VISIBLE);
			         }
			    });
			}
			
			// If all fields have been filled correctly add the room
			if(valid)
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				params.add(new BasicNameValuePair("target", "room"));
				// creationDate and id_lobby_auto are sent as fixed literal values; the creator is
				// the connected user and the room belongs to idPlace.
				params.add(new BasicNameValuePair("strFunction", "addRoom2"));
				params.add(new BasicNameValuePair("name", nameVal));
				params.add(new BasicNameValuePair("nbParticipants", nbPartcipantsVal));
				params.add(new BasicNameValuePair("description", descriptionVal));
			     params.add(new BasicNameValuePair("creationDate", "useless"));
				
				params.add(new BasicNameValuePair("idCreator", idConnectedUser));
				params.add(new BasicNameValuePair("idPlace", idPlace));
				params.add(new BasicNameValuePair("id_lobby_auto", "null"));
				
				JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
				try 
				{
					// A null response, a non-zero error, or a missing key (JSONException) all end
					// in the generic error toast.
					if(json != null)
					{
						int error = json.getInt("error");
						
						if (error == 0) 
						{   
							// roomId is final because the UI runnable below reads it after
							// doInBackground has moved on.
							final String roomId = json.getString("roomId");
							
							runOnUiThread(new Runnable() {
						         public void run() 
						         {
						        	 // The form is cleared and the panel hidden before the chat
						        	 // opens, so coming back shows an empty, closed panel.
						        	 ScrollView scrollNewRoom = (ScrollView) findViewById(R.id.scrollNewRoom);
										
						        	 inputTitle.setText("");
									 inputNbPart.setText("");	
									 inputDescription.setText("");
						        	 					        	 
						        	 scrollNewRoom.setVisibility(View.INVISIBLE);
						        	 
						        	 Intent intent = new Intent(LobbiesActivity.this, ChatActivity.class);		
									 
									 Bundle b = new Bundle();
									 b.putString("idRoom", roomId);	
									 b.putString("idPlace", idPlace);	
									 b.putString("namePlace", namePlace);	
									 b.putString("idConnectedUser", idConnectedUser);
									 b.putString("nameRoom", nameVal);
									 b.putString("descrRoom", descriptionVal);
									 b.putString("idCreator", idConnectedUser);	
									 // The new room starts with "0" participants and the connected
									 // user as creator, both passed in the extras.
									 b.putString("nbPart", "0");
									 
									 intent.putExtras(b);
									 
									 LobbiesActivity.this.startActivity(intent);
						         }
						    });
						}
						else 
						{
							fireGlobalError();
						}
					}
					else
						fireGlobalError();
				}
				catch (JSONException e) 
				{
					fireGlobalError();
				}
			}
			
			return null;
		}
			
		 @Override
	     protected void onPostExecute(String result) {
	           
			 loadingView.setVisibility(View.INVISIBLE);	            
	         
			 // Unlock the button
			 Button btnCreateRoom = (Button) findViewById(R.id.btnCreateRoom);
			 // The button is looked up again by id and enabled here, ending the lock set in its
			 // click handler.
			 btnCreateRoom.setEnabled(true);
	     }
	}
	
	/**
	 * Appends room rows after the lobby rows through two requests in a row, then shows the list.
	 * Rooms the user takes part in come first, their rows ending in "true" and the server's unread
	 * flag; all rooms of the place follow, ending in "false§false". A null response stops the task
	 * early, but onPostExecute still runs and binds whatever rows exist.
	 */
	class getAllRooms extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... args) {
			
			nbRooms = 0;
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("target", "room"));
			params.add(new BasicNameValuePair("strFunction", "getAllRoomsParticipated"));
			params.add(new BasicNameValuePair("idPlace", idPlace));
			params.add(new BasicNameValuePair("idUser", idConnectedUser));
			
			// Getting JSON Object
			JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
			if(json == null)
			{
				fireGlobalError();
				return null;
			}
			
			try 
			{
				// Checking for SUCCESS TAG
				int success = json.getInt("success");
				
				if (success == 1) 
				{
					// Rooms detected
					rooms = json.getJSONArray("rooms");
					
					// Indexes run from the current list size; with 3 lobby rows and 2 rooms, i
					// goes 3 to 4 and reads rooms 0 and 1.
					int begin = dataList.size();
					int end = dataList.size() + rooms.length();
					
					for( int i = begin ; i < end ; i++) 
					{	
						// Storing each json item in variable
						JSONObject c = rooms.getJSONObject(i - begin);
						String id = c.getString("id");
						String name = c.getString("name");
						String description = c.getString("description");
						String creationDate = c.getString("creationDate");
						String maxParticipant = c.getString("maxParticipant");
						String nbParticipant = c.getString("nbPart");
						String idCreator = c.getString("idCreator");
						String pseudoCreator = c.getString("pseudo");
						String avatarCreator = c.getString("nameAvatar");
						String hasUnreadMsgs = c.getString("hasUnreadMsgs");
						
						// Row fields in order: type, id, name, description, creation date, max and
						// current participants, creator id, pseudo, avatar, participated flag and
						// unread flag.
						dataList.add("room§" + id + "§" + name + "§" + description + "§" + creationDate + "§" + maxParticipant + 
						"§" + nbParticipant + "§" + idCreator + "§" + pseudoCreator + "§" + avatarCreator + "§" + "true" + "§" + hasUnreadMsgs);
						
						nbRooms++;
					}
				} 
				else 
				{
					fireGlobalError();					
				}
			} 
			catch (JSONException e) 
			{
				fireGlobalError();
			}
			
			// The second request runs even when the first one failed, so all rooms are still
			// listed.
			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			params2.add(new BasicNameValuePair("target", "room"));
			params2.add(new BasicNameValuePair("strFunction", "getAllRooms"));
			params2.add(new BasicNameValuePair("idPlace", idPlace));
			params2.add(new BasicNameValuePair("idUser", idConnectedUser));
			
			// Getting JSON Object
			json = jParser.makeHttpRequest(texten_middleware, "POST", params2);
			if(json == null)
			{
				fireGlobalError();
				return null;
			}
			
			try 
			{
				// Checking for SUCCESS TAG
				int success = json.getInt("success");
				
				if (success == 1) 
				{
					// Rooms detected
					rooms = json.getJSONArray("rooms");
					
					int begin = dataList.size();
					int end = dataList.size() + rooms.length();
					
					for( int i = begin ; i < end ; i++) 
					{	
						// Storing each json item in variable
						JSONObject c = rooms.getJSONObject(i - begin);
						String id = c.getString("id");
						String name = c.getString("name");
						String description = c.getString("description");
						String creationDate = c.getString("creationDate");
						String maxParticipant = c.getString("maxParticipant");
						String nbParticipant = c.getString("nbPart");
						String idCreator = c.getString("idCreator");
						String pseudoCreator = c.getString("pseudo");
						String avatarCreator = c.getString("nameAvatar");
						
						dataList.add("room§" + id + "§" + name + "§" + description + "§" + creationDate + "§" + maxParticipant + 
						"§" + nbParticipant + "§" + idCreator + "§" + pseudoCreator + "§" + avatarCreator + "§" + "false§false");
						
						nbRooms++;
					}
				} 
				else 
				{
					fireGlobalError();					
				}
			} 
			catch (JSONException e) 
			{
				fireGlobalError();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			// The list is about to be shown, so a pending reload is over and onResume may reread
			// the config again.
			reloadInPorgress = false;
			
			// Updating parsed JSON inside UI thread
			runOnUiThread(new Runnable() {
				public void run() 
				{						
					// Load not cached pictures			        	
					DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		       			    .cacheInMemory(true)
		       			    .cacheOnDisk(true)
		       			    .bitmapConfig(Bitmap.Config.RGB_565)
		       			    .imageScaleType(ImageScaleType.EXACTLY)
		       			    .build();
		        	 
			        // Images load on 5 threads in FIFO order, with a 2 MB LRU memory cache and
			        // disk copies limited to 480 by 320.
			        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			        	.defaultDisplayImageOptions(defaultOptions)
			        	.threadPoolSize(5)
			        	.threadPriority(Thread.MAX_PRIORITY)
			        	.tasksProcessingOrder(QueueProcessingType.FIFO)
			        	.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
			        	.diskCacheExtraOptions(480, 320, null)
			        	.build();
			        
			        ImageLoader imgLoader = ImageLoader.getInstance();
			        imgLoader.init(config);
						 
					// Set the list adapter with the collected data
					ListView listAutoLobbies = (ListView) findViewById(R.id.listAutoLobbies);
			            
					// The adapter receives the whole dataList with lobby rows first and room rows
					// after, plus the user and place to pass on from its rows.
					LobbiesListAdapter adapter = new LobbiesListAdapter(getApplicationContext(), dataList, idConnectedUser, idPlace, namePlace, imgLoader);
					listAutoLobbies.setAdapter(adapter);
			            
					// Stuff concerning "no lobbies available"
					RelativeLayout layNoLobbies = (RelativeLayout)findViewById(R.id.layNoLobbies);
					
					if(nbRooms > 0)
						layNoLobbies.setVisibility(View.INVISIBLE);
					else
						layNoLobbies.setVisibility(View.VISIBLE);
			            
					// Simulate effect to smooth the effect
					Thread myThread = new Thread() {
						@Override
						public void run() 
						{
							try 
							{
			            		sleep(2000);
			            		
			            		runOnUiThread(new Runnable() {
			    					public void run() 
			    					{
			    						RelativeLayout fakeView = (RelativeLayout)findViewById(R.id.fakeView);
			    						fakeView.setVisibility(View.INVISIBLE);
			    						
			    						loadingView.setVisibility(View.INVISIBLE);
			    					}
			    				});
			    			} 
							catch (InterruptedException e) 
							{
			    				e.printStackTrace();
			    			}	
			            }
					};
						
					myThread.start();
				}
			});  
		}
	}
	
	/**
	 * Starts a full list reload: onPreExecute shows the overlay, doInBackground replaces dataList
	 * and adds one "lobby§..." row per auto place linked to idPlace, and onPostExecute always
	 * starts getAllRooms, even after a failed request, so rooms are still loaded.
	 */
	class getAllAutoLobbiesLinked extends AsyncTask<String, String, String> {
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingView.setVisibility(View.VISIBLE);
        }

		@Override
		protected String doInBackground(String... args) {
			
			//reset it
			dataList = new ArrayList<String>();
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("target", "place"));
			params.add(new BasicNameValuePair("strFunction", "getAllPlacesAuto"));
			params.add(new BasicNameValuePair("idLobbyClassic", idPlace));

			// Getting JSON Object
			JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
			if(json == null)
			{
				fireGlobalError();
				return null;
			}

			try 
			{
				// Checking for SUCCESS TAG
				int success = json.getInt("success");
				
				if (success == 1) 
				{
					autoLobbies = json.getJSONArray("places");
					
					for( int i = 0 ; i < autoLobbies.length() ; i++) 
					{	
						// Storing each json item in variable
						JSONObject c = autoLobbies.getJSONObject(i);
						String id = c.getString("id");
						String name = c.getString("name");
						String welcomeMessage = c.getString("welcomeMessage");
						String beginDate = c.getString("beginDate");
						String endDate = c.getString("endDate");
						String beginDay = c.getString("beginDay");
						String endDay = c.getString("endDay");
						String beginWeekDay = c.getString("beginWeekDay");
						String endWeekDay = c.getString("endWeekDay");
						String partnerName = c.getString("partnerName");
						String partnerUrl = c.getString("partnerUrl");
						String isLinkToAllLobbies = c.getString("isLinkToAllLobbies");
						String isActivated = c.getString("isActivated");
						String isArchived = c.getString("isArchived");
						String linkPhoto = c.getString("linkPhoto");
						
						// Sixteen fields per lobby row: type, id, name, welcome message, begin and
						// end date, begin and end day, begin and end weekday, partner name and
						// URL, link-to-all flag, activated, archived and photo link.
						dataList.add("lobby§" + id + "§" + name + "§" + welcomeMessage + "§" + 
						beginDate + "§" + endDate + "§" + beginDay + "§" + 
						endDay + "§" + beginWeekDay  + "§" + endWeekDay  + "§" +
						partnerName + "§" + partnerUrl  + "§" + isLinkToAllLobbies   + "§" +
						isActivated  + "§" + isArchived  + "§" + linkPhoto);
					}
				} 
				else 
				{
					fireGlobalError();			
				}
			} 
			catch (JSONException e) 
			{
				fireGlobalError();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			new getAllRooms().execute();
		}
	}
	
	/**
	 * Asks the server for the squares around the last fix; each JSON row is one point, and every
	 * four consecutive rows build one Square that takes its id and place from the fourth row.
	 * Example: 8 rows give 2 squares, and with 6 rows the last 2 points are not used. Returns
	 * "squares" when error is 0, null otherwise.
	 */
	class getAllSquares extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
					
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			
			String latUserVal = String.valueOf(currentUserLocationForGeo.getLatitude());
			String longUserVal = String.valueOf(currentUserLocationForGeo.getLongitude());
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("target", "place"));
			params.add(new BasicNameValuePair("strFunction", "getAllSquaresInPerimeter"));
			params.add(new BasicNameValuePair("latUser",latUserVal));
			params.add(new BasicNameValuePair("longUser",longUserVal));		

			// Getting JSON Object
			JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
			// A null response returns null, so onPostExecute clears the squares and the next
			// position asks again.
			if(json == null)
				return null;

			try 
			{
				// Checking for the error code
				int error = json.getInt("error");
				
				int indexS = 0; 
				ArrayList<Points> contour = new ArrayList<Points>();
				
				if (error == 0) 
				{
					squares = json.getJSONArray("squares");

					for( int i = 0 ; i < squares.length() ; i++) 
					{	
						// Storing each json item in variable
						JSONObject c = squares.getJSONObject(i);
						String idSquare = c.getString("idSquare");
						String idPoint = c.getString("idPoint");
						String latitude = c.getString("latitude");
						String longitude = c.getString("longitude");
						String idPlace = c.getString("idPlace");
						String namePlace = c.getString("namePlace");
							
						contour.add(new Points(Integer.parseInt(idPoint), Double.parseDouble(latitude), Double.parseDouble(longitude)));
							
						// Every four points make a square
						if(indexS == 3)
						{
							Square square = new Square(Integer.parseInt(idSquare), contour, idPlace, namePlace);
							allSquare.add(square);
							
							contour = new ArrayList<Points>();
							// Set to -1 so the increment below brings it back to 0 for the next
							// group of four.
							indexS = -1;
						}
							
						indexS++;						
					}
					// An empty array also counts as success; with no squares, every later position
					// is judged outside.
					return "squares";
				} 
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}		
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// Clears the in-flight flag first so a failed fetch can be retried; a success marks
			// squares as loaded and checks the current position right away without waiting for the
			// next fix.
			isLookingForSquares = false;
			if(result == null)
			{
				// the squares didn't come: the next position asks for them again
				allSquare.clear();
				return;
			}
			hasLookForSquares = true;
			handlePosition();			
		}
	}
	
	/**
	 * Returns true only when parseInt succeeds: "12" passes, while "12a", an empty string and
	 * "3000000000", beyond int range, return false.
	 */
	public boolean isInteger( String input ) {
	    try {
	        Integer.parseInt( input );
	        return true;
	    }
	    catch( NumberFormatException e ) {
	        return false;
	    }
	}
}
