package com.talronia.textenApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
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
import android.view.View.OnClickListener;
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
 * Implements LocationListener so the activity itself can be passed to requestLocationUpdates and
 * removeUpdates. The callbacks then arrive on the main thread, because the updates are requested
 * there.
 */
public class AutoLobbiesActivity extends Activity implements LocationListener {

	// PHP url
	private static String texten_middleware = "https://chat-backend.example/middleware.php";
	
	// JSON array of squares
	JSONArray squares = null;
	
	// Squares delimiting the places
	ArrayList<Square> allSquare = new ArrayList<Square>();
	
	/**
	 * Set to this in onCreate so anonymous listeners and the inner tasks can build Toasts and load
	 * animations without qualifying the outer class.
	 */
	Context currentContext;
	
	//Views
	RelativeLayout loadingView;
	
	//Is a reload going on?
	Boolean reloadInPorgress = false;
	
	// Squares already fetched or not
	boolean hasLookForSquares = false;
	/**
	 * True while a getAllSquares task is running, so fixes that arrive in the meantime do not
	 * start a second one. getAllSquares.onPostExecute clears it again, while hasLookForSquares
	 * becomes true only after a successful load.
	 */
	boolean isLookingForSquares = false;
	// Last known user location
	Location currentUserLocationForGeo = null;

	// JSON parser
	JSONParser jParser = new JSONParser();
	
	//Rooms list
	ArrayList<String> dataList;
	/**
	 * Overwritten by each of the two responses in getAllRooms, so after a run it holds only the
	 * last array that was parsed.
	 */
	JSONArray rooms = null;
	
	//Form inputs
	EditText inputTitle;
	EditText inputDescription;
	EditText inputNbPart;
	/**
	 * These backgrounds switch between greyLineHeader and red to mark a valid or invalid field.
	 * The description has no such line and is marked only by its exclamation view.
	 */
	RelativeLayout lineTitle;
	RelativeLayout lineNbPart;
	
	/**
	 * Hidden in onCreate and again at the start of each addRoom run, then shown only for the
	 * fields that fail validation.
	 */
	TextView exclamationTitle;
	TextView exclamationNbPart;
	TextView exclamationDescription;
	
	
	//First load, rooms are already requested in onCreate
	Boolean firstLoad;
	
	//Info User & info lobby auto
	String idConnectedUser;
	/**
	 * Id of the automatic lobby. It is sent as idEvent, idPlaceAuto and id_lobby_auto, and in
	 * reload mode it is the only lobby value taken from the extras.
	 */
	String idPlaceAuto;
	String namePlaceAuto;
	/**
	 * welcomeMessage, partnerName, partnerUrl and linkPhoto come either from the extras or from
	 * getEventById. In the shown code partnerName and partnerUrl are only used in the null check
	 * that decides whether to go home.
	 */
	String welcomeMessage;
	String partnerName;
	String partnerUrl;
	String linkPhoto;
	//Info lobby
	String idPlace;
	/**
	 * Compared with the name of the square that holds the user in handlePosition; a different name
	 * counts as a change of place.
	 */
	String namePlace;
	
	//Maps
	private LocationManager lm;  
	private double latitude;
    private double longitude;
    private double altitude;
    /**
     * Meters, as returned by Location.getAccuracy. Both onLocationChanged and handlePosition act
     * only while it is below 50.
     */
    private float accuracy;
    
    //Events
    IntentFilter intentEvents;
	/**
	 * A new receiver is built and registered in each onResume and unregistered in onPause, so at
	 * most one is active while the activity is in front.
	 */
	ReceiverEvents customReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_lobbies);
		currentContext = this;
		//Did nt load info from activity before
		firstLoad = true;
		
		//Views.
		loadingView = (RelativeLayout)findViewById(R.id.loadingView);
		inputTitle = (EditText)findViewById(R.id.inputTitleRoom);
		inputNbPart = (EditText)findViewById(R.id.inputNbPart);
		inputDescription = (EditText)findViewById(R.id.inputDescr);
		lineTitle = (RelativeLayout)findViewById(R.id.lineInputTitle);
		lineNbPart = (RelativeLayout)findViewById(R.id.lineInputNbPart);
		exclamationTitle = (TextView)findViewById(R.id.exclamationErrorTitle);
		exclamationNbPart = (TextView)findViewById(R.id.exclamationErrorNbPart);
		exclamationDescription = (TextView)findViewById(R.id.exclamationErrorDescr);
		
		// Gives the form the same neutral state that addRoom restores before each validation.
		lineTitle.setBackgroundResource(R.color.greyLineHeader);
		lineNbPart.setBackgroundResource(R.color.greyLineHeader);
		
		exclamationTitle.setVisibility(View.INVISIBLE);
		exclamationNbPart.setVisibility(View.INVISIBLE);
    	exclamationDescription.setVisibility(View.INVISIBLE);
		
		Button btnCreateRoom = (Button)findViewById(R.id.btnCreateRoom);
        
		//Set custom font
        Typeface customBoldFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Panton-Bold.otf");
        btnCreateRoom.setTypeface(customBoldFont);
        
		btnCreateRoom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled so repeated taps cannot start several addRoom tasks.
				// addRoom.onPostExecute enables it again whatever the outcome.
				btnCreateRoom.setEnabled(false);
				
				new addRoom().execute();
			}
		});
		
		RelativeLayout backButton = (RelativeLayout)findViewById(R.id.fakeBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Does nothing until all three values are known. In reload mode idPlace and
				// namePlace are set only once handlePosition has resolved the place.
				if(idPlace != null && namePlace != null && idConnectedUser != null) {
					Intent intent = new Intent(AutoLobbiesActivity.this, LobbiesActivity.class);
                    Bundle b = new Bundle();
                    b.putString("idConnectedUser", idConnectedUser);
                    b.putString("idPlace", idPlace);
                    b.putString("namePlace", namePlace);
                    intent.putExtras(b);
                    AutoLobbiesActivity.this.startActivity(intent);
				}
			}
		});
		
		//Show add panel
		ImageView btnShowAddPanel = (ImageView)findViewById(R.id.btnShowAddPanel);
		btnShowAddPanel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The panel is animated first and made visible afterwards. Closing uses the
				// reverse order: hide, then play the disappear animation.
				Animation appearAnim = AnimationUtils.loadAnimation(currentContext, R.anim.appear);
				
				ScrollView scrollNewRoom = (ScrollView)findViewById(R.id.scrollNewRoom);
				scrollNewRoom.startAnimation(appearAnim);
				
				scrollNewRoom.setVisibility(View.VISIBLE);
			}
		});
		
		//Close add panel
		ImageView btnClosePanel = (ImageView)findViewById(R.id.btnClosePanel);
		btnClosePanel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//Hide keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before the form it was typing into becomes invisible.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				Animation disappearAnim = AnimationUtils.loadAnimation(currentContext, R.anim.disappear);
				
				ScrollView scrollNewRoom = (ScrollView)findViewById(R.id.scrollNewRoom);
				scrollNewRoom.setVisibility(View.INVISIBLE);
				
				scrollNewRoom.startAnimation(disappearAnim);
			}
		});
		
		//Reload lobby list
		Button btnRefresh = (Button)findViewById(R.id.btnRefreshAuto);
		btnRefresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A manual refresh. It can overlap with a broadcast-triggered reload, since both
				// simply start a new getAllRooms.
				new getAllRooms().execute();
			}
		});
		
		//Get infos related to the Auto lobbies.
		Bundle b = getIntent().getExtras();
		//Get info from user
        idConnectedUser = b.getString("idConnectedUser");   
        
        // The caller must always supply idConnectedUser. The text "needReload" selects the path
        // that rebuilds the user and the place; any other value means the lobby details are in the
        // extras.
        if(!idConnectedUser.equals("needReload")) {
	        //lobby info
	        idPlace = b.getString("idPlace");
			namePlace = b.getString("namePlace");
			
			//Lobby auto info
			idPlaceAuto = b.getString("idPlaceAuto");
			namePlaceAuto = b.getString("namePlaceAuto");
			partnerName = b.getString("partnerName");
			partnerUrl = b.getString("partnerUrl");
			welcomeMessage = b.getString("welcomeMessage");
			linkPhoto = b.getString("linkPhoto");
			
			//Photo
			ImageView img = (ImageView)findViewById(R.id.imgLobbyAuto);
			
			// RGB_565 stores 2 bytes per pixel instead of 4, and EXACTLY scales the image to the
			// target view size.
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
			
			// Five loader threads are served in FIFO order. The memory cache holds 2 * 1024 * 1024
			// = 2,097,152 bytes of bitmaps, and images written to the disk cache are limited to
			// 480 by 320 with no extra processor.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).
			defaultDisplayImageOptions(defaultOptions).
			threadPoolSize(5).
			threadPriority(Thread.MAX_PRIORITY).
			tasksProcessingOrder(QueueProcessingType.FIFO).
			memoryCache(new LruMemoryCache(2 * 1024 * 1024)).
			diskCacheExtraOptions(480, 320, null).
			build();
			
			// ImageLoader is a process-wide singleton. The same configuration is built again in
			// getEventById.onPostExecute.
			ImageLoader imgLoader = ImageLoader.getInstance();
			imgLoader.init(config);
			
			imgLoader.displayImage(linkPhoto, img);
			
			//Name
			TextView lblTitleLobbyAuto = (TextView)findViewById(R.id.lblTitleLobbyAuto);
			lblTitleLobbyAuto.setText(namePlaceAuto);
			
			//Description
			TextView lblDescrpLobbyAuto = (TextView)findViewById(R.id.lblDescrpLobbyAuto);
			lblDescrpLobbyAuto.setText(welcomeMessage);
			
			// The first room request is made here, which is why firstLoad makes the first onResume
			// skip its own request.
			new getAllRooms().execute();
        } else {
	        //When we didnt have a lobby inside us (we were moving from one room to another)
	        //but there was an automatic
	        needReloadUserData();
        }
	}
	
	/**
	 * Returns true only when there is an active network and it reports itself connected. No active
	 * network, for example in airplane mode, gives false.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Starts the server call that drops the user's hall session, then opens HomeActivity and
	 * finishes this screen.
	 */
	public void goToHome() {
		new removeUserHallSession().execute();
		Intent intent = new Intent(AutoLobbiesActivity.this, HomeActivity.class);
		// NEW_TASK together with CLEAR_TASK drops the existing activities of the task, so Back
		// cannot return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		AutoLobbiesActivity.this.finish();
	}
	
	/**
	 * Rebuilds the state for reload mode. It reads the user id from configUser.xml; an empty or
	 * missing file sends the user home. Otherwise it starts location updates, and the rest
	 * continues in handlePosition once the squares are loaded.
	 */
	private void needReloadUserData() {
		
		// In reload mode the auto lobby id is the only lobby value passed in; name, message and
		// photo are fetched later by getEventById.
		idPlaceAuto = getIntent().getExtras().getString("idPlaceAuto");
		
		// Set first so the first onResume does not start another reload, and so handlePosition
		// takes its reload branch when the place is resolved.
		reloadInPorgress = true;
		try {
			String FILENAME = "configUser.xml";
			FileInputStream fis = openFileInput(FILENAME);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line terminators, so the lines are joined with nothing between them;
			// a file holding "42" and a newline gives "42".
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
			}
			bufferedReader.close();
			
			if(!sb.toString().equals("")) {
				//The stored user id was found
				idConnectedUser = sb.toString();
				//Check internet connection
				if(!isNetworkAvailable()) {
					String text = getResources().getString(R.string.lblNoInternet);

					Toast toast = Toast.makeText(currentContext, text, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
				
				//Maps
				lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				
				//Enable gps
				if ( lm.isProviderEnabled( LocationManager.GPS_PROVIDER ) ){
					// Zero minimum time and distance deliver every fix from both GPS and the
					// network provider. Both are requested only when GPS is on; otherwise no
					// updates start, a toast is shown, and handlePosition never runs.
					lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this );
					lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, this );
				} else {
					fireGpsError();
				}
			} else {	
				//If we havent info about the user, go to homeview
				goToHome();
			}
			
		} catch (FileNotFoundException e) {
			// A missing file means no stored user, which is handled like empty content.
			goToHome();
		} catch (IOException e) {}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		//Events
		intentEvents = new IntentFilter("com.talronia.textenApp.INTENT_EVENT");
		// Every broadcast of this action reloads the room list.
		customReceiver = new ReceiverEvents() {
			@Override
			public void onReceive(Context context, Intent intent) {
				new getAllRooms().execute();
			}
		};
		// Paired with unregisterReceiver in onPause.
		registerReceiver(customReceiver, intentEvents);
		
		// In reload mode needReloadUserData has usually replaced the "needReload" value with the
		// stored id already. The first resume then also lands here, skips the room request because
		// firstLoad is still true, and requests location updates again.
		if(!idConnectedUser.equals("needReload")) {
			if(firstLoad) {
				//We already do the request at the creation
				firstLoad = false;
			} else {
				new getAllRooms().execute();
			}
			//Maps
			lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			
			//Enable gps
			if ( lm.isProviderEnabled( LocationManager.GPS_PROVIDER ) ){
				// Same request as in needReloadUserData: every fix from both providers, only while
				// GPS is enabled.
				lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this );
				lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, this );
			} else {
				fireGpsError();
			}
		} else {
			//If there is no reload in progress, let launch one
			if(!reloadInPorgress) {
				// idConnectedUser still holds "needReload" only when the stored id did not replace
				// it. A new attempt starts unless one is still marked in progress.
				needReloadUserData();
			}
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		//Events
		unregisterReceiver(customReceiver);
		// Stops fixes while the screen is not in front; onResume requests them again.
		lm.removeUpdates(this);
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		// Fires for any provider, including the network one, and shows the localisation toast.
		runOnUiThread(new Runnable() {
            public void run() {
                fireGpsError();
            }
        });
	}

	/**
	 * Updates are not requested again here; after GPS is turned back on, they restart on the next
	 * onResume.
	 */
	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Each status case is handled without any action.
		switch(status){
			case LocationProvider.AVAILABLE:
			break;
		
			case LocationProvider.OUT_OF_SERVICE:
			break;
		
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
			break;
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
        
		this.latitude=location.getLatitude();
        this.longitude=location.getLongitude();
        this.altitude=location.getAltitude();
        
        // Fixes that are 50 or less accurate are stored but do not trigger the square lookup or
        // any decision in handlePosition.
        this.accuracy=location.getAccuracy();
        
        // Read later by getAllSquares for the request coordinates and by handlePosition for the
        // place check.
        currentUserLocationForGeo = location;
        
       //The list hasn't already be set, let's do it.
       if(hasLookForSquares == false && isLookingForSquares == false && accuracy < 50) {
           //Pour commencer on va chercher les lieux chauds
           isLookingForSquares = true;
           // Uses the current fix. For example, an accuracy of 35 starts the request, while 80
           // waits for a better fix. The request happens at most once per activity after a
           // success.
           new getAllSquares().execute();
       }
       
       // Called on every fix; it returns at once until the squares are loaded and the fix is
       // accurate enough.
       handlePosition();
    }
	
	/**
	 * Decides what a fix means. While a reload is pending it adopts the place at the fix and loads
	 * the event. Otherwise, outside every square it sends the user to NoLobbiesActivity, and
	 * inside a square of another place name it moves them to that place's LobbiesActivity.
	 */
	public void handlePosition() {
		
		//Data not load, or user is not located
		if(hasLookForSquares == false || accuracy >= 50) return;
        //We check if the user isn't in a place, then we proceed.
       
		//First if it's a reload, we dont care if it's in perimeter or not
		//but if it's a change of lobby, we have to know if he's inside the new lobby
		String isAvailablePlaceResult = isAvailablePlace(currentUserLocationForGeo, true);

        // isAvailablePlace returns three parts joined by "§", for example "true§12§Plaza" inside a
        // square or "false§null§null" outside, so d always has three entries.
        String d[] = isAvailablePlaceResult.split("§");
        final String isValid = d[0];
        final String idPlace = d[1];
        final String namePlaceVal = d[2];
        
        //If we had to reload the group, let's launch it immediately
        if(reloadInPorgress) {
        	//The event is reloaded once, the next positions only follow the user
        	reloadInPorgress = false;
        	//Set the lobby where the user is.
        	this.idPlace = idPlace;
        	// The reload branch ignores isValid. Outside every square, idPlace and namePlace
        	// become the text "null". The flag is cleared so that later fixes take the
        	// place-change branch.
        	this.namePlace = namePlaceVal;

        	// runOnUiThread runs the code immediately when already on the UI thread, so
        	// getEventById always starts from the UI thread.
        	runOnUiThread(new Runnable() {
	            public void run() {
			        //Get auto lobby information
					new getEventById().execute();
	            }
			});
        //Case we have to change of lobby
        } else {
        	//If is't not in a place, then we redirect to NoLobbyActivity
        	if(isValid.equals("false")) {
        		// Stops fixes first so that later positions cannot start another redirect while
        		// this one is under way.
        		lm.removeUpdates(this);
            	new removeUserHallSession().execute();
            	Intent intent = new Intent(AutoLobbiesActivity.this, NoLobbiesActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle b = new Bundle();
                b.putString("idConnectedUser", idConnectedUser);
                // The position is passed as text built with String.valueOf, for example "48.8566".
                b.putString("latUser", String.valueOf(currentUserLocationForGeo.getLatitude()));
                b.putString("longUser", String.valueOf(currentUserLocationForGeo.getLongitude()));
                intent.putExtras(b);
                startActivity(intent);
        	} else {
        		//The user is in an available lobby
        		if(!namePlace.equals(namePlaceVal)) {
                	//then the name of the place where the user is in has changed
                	//so we need to redirect him to the right place
                	
                	lm.removeUpdates(this);

                	//Set the lobby where the user is.
                	this.idPlace = idPlace;
                	
                	//Remove user from this hall (will be replaced by another one)
                    new removeUserHallSessionAndAddNewOne().execute();
                    
                	//Let's redirect him on the new one
                    Intent intent = new Intent(AutoLobbiesActivity.this, LobbiesActivity.class);
                    // this.idPlace was set before removeUserHallSessionAndAddNewOne started,
                    // because that task sends the field as idHall. The new LobbiesActivity gets
                    // the square's id and name, the task is cleared, and this screen finishes.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Bundle b = new Bundle();
                    b.putString("idConnectedUser", idConnectedUser);
                    b.putString("idPlace", idPlace);
                    b.putString("namePlace", namePlaceVal);
                    intent.putExtras(b);
                    startActivity(intent);
                    
                    AutoLobbiesActivity.this.finish();
                }
        	}
        }
	}
	
	/**
	 * Tests the location against a bounding box around each square's points, widened on every
	 * side. The result has the form valid§idPlace§namePlace, with the text "null" for id and name
	 * when nothing matches.
	 */
	public String isAvailablePlace(Location location, boolean gps) {
		String inGoodLocation = "false";
		Double long_val = location.getLongitude();
		Double lat_val = location.getLatitude();
		
		final ArrayList<Boolean> isInSquares = new ArrayList<Boolean>();
		int indexSquare = 0;
		int goodIndexSquare = -1;
		// indexSquare follows the loop so that a match can be mapped back to its entry in
		// allSquare.
		for(Square cSquare: allSquare) {
			Double lat_min = null;
			Double lat_max = null;
		    Double long_min = null;
		    Double long_max = null;
			for(Points cPoint: cSquare.getPoints()) {
				Double lat = cPoint.getLatitude();
				Double lng = cPoint.getLongitude();
				// Collects the minimum and maximum latitude and longitude of the square's points,
				// giving an axis-aligned box even when the four points form a rotated shape.
				if(lat_min == null || lat_min > lat) {
					lat_min = lat;
				}
				if(lat_max == null || lat_max < lat) {
					lat_max = lat;
				}
				if(long_min == null || long_min > lng) {
					long_min = lng;
				}
				if(long_max == null || long_max < lng) {
					long_max = lng;
				}
			}
			// A margin of 0.0002 degrees on each side, about 22 m of latitude. For example, points
			// spanning latitudes 48.8500 to 48.8510 give a box from 48.8498 to 48.8512.
			Double approxSize = 0.0002;
            lat_min = lat_min - approxSize;
            lat_max = lat_max + approxSize;
            long_min = long_min - approxSize;
            long_max = long_max + approxSize;
            // Bounds are inclusive, so a point exactly on the widened edge counts as inside.
            if(lat_val >= lat_min && lat_val <= lat_max && long_val >= long_min && long_val <= long_max)  {
				// Later matches overwrite earlier ones, so when boxes overlap the last matching
				// square in allSquare provides the place.
				goodIndexSquare = indexSquare;
            	isInSquares.add(true);
            }
			indexSquare++;
		}
		// Only true values are ever added, so the result is "true" exactly when at least one
		// square matched.
		for(Boolean isIn: isInSquares) {
			if(isIn) {
				inGoodLocation = "true";
			}
		}
		// Stays the text "null" when no square matched.
		String idPl = "null";
		String namePl = "null";

		if(goodIndexSquare != -1) {
			idPl = allSquare.get(goodIndexSquare).getIdPlace();
			namePl = allSquare.get(goodIndexSquare).getNamePlace();
		}
        
    	return inGoodLocation + "§" + idPl + "§" + namePl;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_auto_lobbies, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Can be called from background threads, because the toast is posted to the UI thread.
	 */
	void fireGpsError() {
        runOnUiThread(new Runnable() {
            public void run() {
                String text = getResources().getString(R.string.lblNoLocalisation);

                Toast toast = Toast.makeText(currentContext, text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });
	}
	
	/**
	 * The tasks call this from doInBackground, so the toast has to be posted to the UI thread as
	 * well.
	 */
	void fireGlobalError() {
        runOnUiThread(new Runnable() {
            public void run() {
                String text = getResources().getString(R.string.errorAppGlobal);

                Toast toast = Toast.makeText(currentContext, text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });
	}
	
	/**
	 * Background Async Task to load the auto lobby event
	 * */
	class getEventById extends AsyncTask<String, String, String> {
	    /**
	     * Fills the lobby fields from the server on a background thread. A null response, a
	     * non-zero error or a JSON exception leaves them as they were, and in reload mode they
	     * start out null.
	     */
	    @Override
	    protected String doInBackground(String... args) {
	
	        // Building Parameters
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("target", "place"));
	        params.add(new BasicNameValuePair("strFunction", "getEventById"));
	        // idPlaceAuto is the value passed in the extras, and the event is looked up by that
	        // id.
	        params.add(new BasicNameValuePair("idEvent", idPlaceAuto));
	
	        // getting JSON Object
	        JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
	
	        if(json != null) {
            	
                try {
                	int error = json.getInt("error");
                	
                    if (error == 0) {
                    	JSONObject event = json.getJSONObject("event");
                    	
                    	if(event != null) {
                    		// getString throws on a missing key, which skips the remaining
                    		// assignments; the null check in onPostExecute then sends the user
                    		// home.
                    		namePlaceAuto = event.getString("name");
	                    	welcomeMessage = event.getString("welcomeMessage");
	                    	partnerName = event.getString("partnerName");
	                    	partnerUrl = event.getString("partnerUrl");
	                    	linkPhoto = event.getString("linkPhoto");
                    	}
                    } else {
                    	fireGlobalError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
	        }
	
	        return null;
	    }
	
	    /**
	     * Display the event or go back home if it couldn't be loaded
	     * **/
	    protected void onPostExecute(String result) {
	    	
	    	runOnUiThread(new Runnable() {
				public void run() {
					
					// All five values must be set to show the lobby. In reload mode any failed
					// request leaves at least one null and leads to goToHome.
					if(namePlaceAuto == null || partnerName == null || partnerUrl == null || welcomeMessage == null || linkPhoto == null) {
						goToHome();
					} else {
					
						//Photo
						ImageView img = (ImageView)findViewById(R.id.imgLobbyAuto);
						
						DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.EXACTLY)
						.build();
						
						// Same loader settings as in onCreate.
						ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).
						defaultDisplayImageOptions(defaultOptions).
						threadPoolSize(5).
						threadPriority(Thread.MAX_PRIORITY).
						tasksProcessingOrder(QueueProcessingType.FIFO).
						memoryCache(new LruMemoryCache(2 * 1024 * 1024)).
						diskCacheExtraOptions(480, 320, null).
						build();
						
						ImageLoader imgLoader = ImageLoader.getInstance();
						imgLoader.init(config);
						
						imgLoader.displayImage(linkPhoto, img);
						
						//Name
						TextView lblTitleLobbyAuto = (TextView)findViewById(R.id.lblTitleLobbyAuto);
						lblTitleLobbyAuto.setText(namePlaceAuto);
						
						//Description
						TextView lblDescrpLobbyAuto = (TextView)findViewById(R.id.lblDescrpLobbyAuto);
						lblDescrpLobbyAuto.setText(welcomeMessage);
						
						
						// Rooms are requested only after the event details are known, so in reload
						// mode the list appears after the place has been resolved.
						new getAllRooms().execute();
					}
		    	}
			});
	        
	    }
	}
	
	/**
	 * Background Async Task to move the user's hall session to the new hall
	 * */
	class removeUserHallSessionAndAddNewOne extends AsyncTask<String, String, String> {
	    /**
	     * Sends the user id and the new hall; the response is not read.
	     */
	    @Override
	    protected String doInBackground(String... args) {
	
	        // Building Parameters
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("target", "user"));
	        params.add(new BasicNameValuePair("strFunction", "removeUserHallSessionAndAddNewOne"));
	        params.add(new BasicNameValuePair("idUser", idConnectedUser));
	        // Reads the field idPlace when the background thread runs; handlePosition assigns it
	        // before starting this task.
	        params.add(new BasicNameValuePair("idHall", idPlace));
	        
	        jParser.makeHttpRequest(texten_middleware, "POST", params);
	
	        return null;
	    }
	}
	
	/**
	 * Background Async Task to remove the user's hall session
	 * */
	class removeUserHallSession extends AsyncTask<String, String, String> {
	    /**
	     * Sends only the user id; the response is not read.
	     */
	    @Override
	    protected String doInBackground(String... args) {
	
	        // Building Parameters
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("target", "user"));
	        params.add(new BasicNameValuePair("strFunction", "removeUserHallSession"));
	        params.add(new BasicNameValuePair("idUser", idConnectedUser));
	        
	        jParser.makeHttpRequest(texten_middleware, "POST", params);
	
	        return null;
	    }
	}
	
	/**
	 * Background Async Task to create a new room
	 * */
	class addRoom extends AsyncTask<String, String, String> {
		/**
		 * Before starting background thread show the loading view
		 * */
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the loading view appears
			// immediately.
			super.onPreExecute();
			
			//Start loading
            loadingView.setVisibility(View.VISIBLE);
		}
		
	    /**
	     * Validates the form: title 1 to 30 characters, description up to 100, participants an
	     * integer from 2 to 50. Every check runs so all invalid fields are marked at once; only if
	     * all pass is the room created and the chat opened.
	     */
	    @Override
	    protected String doInBackground(String... args) {
	    	
	        //Maximum number of participants in a room
    		Integer maxParticipantPossible = 50;
	        
	        //Reset error indicators
	        runOnUiThread(new Runnable() {
	            // Posted before any error runnable from this run, so the reset reaches the UI
	            // thread's queue first and cannot hide new red marks.
	            public void run() {
	            	lineTitle.setBackgroundResource(R.color.greyLineHeader);
	        		lineNbPart.setBackgroundResource(R.color.greyLineHeader);
	        		
	        		exclamationTitle.setVisibility(View.INVISIBLE);
	        		exclamationNbPart.setVisibility(View.INVISIBLE);
	            	exclamationDescription.setVisibility(View.INVISIBLE);
	            }
	        });
	        
	        //Get info from the inputs
	        final String nameVal = inputTitle.getText().toString();
			String nbPartcipantsVal = inputNbPart.getText().toString();
			final String descriptionVal = inputDescription.getText().toString();
	        
		    boolean valid = true;
		    
		    //Title cant be null
		    if(nameVal.length() == 0) {
		    	// An empty title is marked red without a toast.
		    	valid = false;
		    	runOnUiThread(new Runnable() {
		            public void run() {
		            	lineTitle.setBackgroundResource(R.color.red);
		    	        exclamationTitle.setVisibility(View.VISIBLE);
		            }
		        });
		    //Title cant be too big
		    } else if(nameVal.length() > 30) {
		    	// For example, a 31-character title is marked red and also shows the size toast.
		    	valid = false;
		    	runOnUiThread(new Runnable() {
		            public void run() {
		            	lineTitle.setBackgroundResource(R.color.red);
		    	        exclamationTitle.setVisibility(View.VISIBLE);
		    	        
		    	      	String txtErrorNameSize = getResources().getString(R.string.nameRoomSizeError);

		    	        Toast toast = Toast.makeText(currentContext, txtErrorNameSize, Toast.LENGTH_LONG);
		                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
		                toast.show();
		            }
		        });
		    }
		    
		    //Description cant be too big
	    	if(descriptionVal.length() > 0 && descriptionVal.length() > 100) {
			    // A 101-character description fails; an empty one is allowed.
			    valid = false;
			    runOnUiThread(new Runnable() {
		            public void run() {
		    	        exclamationDescription.setVisibility(View.VISIBLE);
		    	        
		    	        String txtErrorDescrSize = getResources().getString(R.string.descrRoomSizeError);
		    	        Toast toast = Toast.makeText(currentContext, txtErrorDescrSize, Toast.LENGTH_LONG);
		                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
		                toast.show();
		            }
		        });
	    	}
	    	
	    	//Participants must be a number between 2 and the maximum
		    if(!isInteger(nbPartcipantsVal) || Integer.parseInt(nbPartcipantsVal) <= 1 || Integer.parseInt(nbPartcipantsVal) > maxParticipantPossible) {
		    	// isInteger is checked first so parseInt cannot throw here. "1" fails, "2" and
		    	// "50" pass, "51" fails, and "abc" fails.
		    	valid = false;
		    	runOnUiThread(new Runnable() {
		            public void run() {
		    	        lineNbPart.setBackgroundResource(R.color.red);
		    	        exclamationNbPart.setVisibility(View.VISIBLE);
		            }
		        });
		    }
		    
		    // Nothing is sent when any rule failed; onPostExecute still restores the button and
		    // hides the loader.
		    if(valid) {
		    
		        // Building Parameters
		        List<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("target", "room"));
		        params.add(new BasicNameValuePair("strFunction", "addRoom2"));
		        params.add(new BasicNameValuePair("name", nameVal));
		        params.add(new BasicNameValuePair("nbParticipants", nbPartcipantsVal));
		        params.add(new BasicNameValuePair("description", descriptionVal));
		        params.add(new BasicNameValuePair("creationDate", "useless"));
		        params.add(new BasicNameValuePair("idCreator", idConnectedUser));
		        // The place is sent as the text "null"; the auto lobby id goes in id_lobby_auto
		        // below.
		        params.add(new BasicNameValuePair("idPlace", "null"));
		        //If it's from an auto lobby!
		        params.add(new BasicNameValuePair("id_lobby_auto", idPlaceAuto));
		        
		        // getting JSON Object
		        JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
		
		        // A null response, a non-zero error code and a JSON exception all end with the
		        // same global error toast.
		        if(json != null) {
		        	
	                try {
	                	int error = json.getInt("error");
	                	
		                if (error == 0) {
		                	// The room id from the response is the only data passed from the reply
		                	// to the chat screen.
		                	final String roomId = json.getString("roomId");
		                	
		                	runOnUiThread(new Runnable() {
					            public void run() {
					            	final ScrollView scrollNewRoom = (ScrollView)findViewById(R.id.scrollNewRoom);
				            		
				            		// The form is cleared and the panel hidden before the chat
				            		// opens, so returning here shows the empty list view.
				            		inputTitle.setText("");
				            		inputNbPart.setText("");
				            		inputDescription.setText("");
				            		
				            		//Hide add view
				            		scrollNewRoom.setVisibility(View.INVISIBLE);
				            		
				            		Intent intent = new Intent(AutoLobbiesActivity.this, ChatActivity.class);
					            	Bundle b = new Bundle();
					            	b.putString("idRoom", roomId);
					            	
					            	b.putString("idPlace", idPlace);
					            	b.putString("namePlace", namePlace);
					            	
					            	b.putString("idConnectedUser", idConnectedUser);
					            	
					            	b.putString("nameRoom", nameVal);
					            	b.putString("descrRoom", descriptionVal);
					            	b.putString("idCreator", idConnectedUser);
					            	// The new room starts with the participant count text "0".
					            	b.putString("nbPart", "0");
					            	
					            	intent.putExtras(b);
					            	startActivity(intent);
					            }
					        });
		                	
		                } else {
		                	fireGlobalError();
		                }
	                } catch (JSONException e) {
	                	fireGlobalError();
	                }
		        }else {
		        	fireGlobalError();
		        }
		    }
	        return null;
	    }
	
	    /**
	     * After completing background task re-enable the button and hide the loading view
	     * **/
	    protected void onPostExecute(String result) {
	    	// Runs whether or not validation passed or the request worked, so the button is always
	    	// usable again.
	    	Button btnCreateRoom = (Button) findViewById(R.id.btnCreateRoom);
	    	btnCreateRoom.setEnabled(true);
	    	loadingView.setVisibility(View.INVISIBLE);
	    }
	}
	
	/**
	 * Background Async Task to load the rooms of the auto lobby
	 * */
	class getAllRooms extends AsyncTask<String, String, String> {
	
		@Override
		protected void onPreExecute() {
		    // The loading view stays until onPostExecute hides it.
		    super.onPreExecute();
	        //Start loading
            loadingView.setVisibility(View.VISIBLE);
            
		}
	
	    @Override
	    protected String doInBackground(String... args) {
	    	// A new list for each run. Both responses append to it, joined rooms first, then all
	    	// rooms of the lobby.
	    	dataList = new ArrayList<String>();
	        // Building Parameters
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("target", "room"));
	        // The first request lists the rooms of this auto lobby that the user takes part in.
	        params.add(new BasicNameValuePair("strFunction", "getAllRoomsParticipatedFromAutoLobby"));
	        params.add(new BasicNameValuePair("idPlaceAuto", idPlaceAuto));
	        params.add(new BasicNameValuePair("idUser", idConnectedUser));
	        
	        // getting JSON Object
	        JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
	        // Returning here also skips the second request; onPostExecute still runs and shows the
	        // empty message when no entry was added.
	        if(json == null) {
	        	fireGlobalError();
	        	return null;
	        }
	        
	        try {
	            // Checking for SUCCESS TAG
	            int success = json.getInt("success");
	            if (success == 1) {
	            	// Get the list of rooms
	                rooms = json.getJSONArray("rooms");
	                
	                // begin is the list size before appending, and i - begin indexes the response.
	                // For example, 3 joined rooms fill entries 0 to 2; a second response of 2
	                // gives begin 3, end 5, and reads rooms 0 and 1.
	                int begin = dataList.size();
	                int end = dataList.size() + rooms.length();
		            for(int i = begin ; i < end; i++){
		            	JSONObject item = rooms.getJSONObject(i - begin);
		                
		            	String id = item.getString("id");
		            	String name = item.getString("name");
		            	String description = item.getString("description");
		            	String creationDate = item.getString("creationDate");
		            	String maxParticipant = item.getString("maxParticipant");
		            	String nbParticipant = item.getString("nbPart");
		            	String idCreator = item.getString("idCreator");
		            	String pseudoCreator = item.getString("pseudo");
		            	String avatarCreator = item.getString("nameAvatar");
		            	String hasUnreadMsgs = item.getString("hasUnreadMsgs");
		            	
		            	// Twelve fields separated by "§", starting with "room". The eleventh is
		            	// "true" for rooms the user joined, and the twelfth is hasUnreadMsgs.
		            	dataList.add("room§" + id + "§" + name + "§" + description + "§" + creationDate + "§" + maxParticipant
		            			+ "§" + nbParticipant + "§" + idCreator + "§" + pseudoCreator + "§" + avatarCreator + "§" + "true" + "§" + hasUnreadMsgs);
		            }

	            } else {
	            	// A failed first request still lets the second one run.
	            	fireGlobalError();
	            }
	        } catch (JSONException e) {
	        	// An exception in the middle of the loop keeps the rooms already appended.
	        	fireGlobalError();
	        }
	        
	        // Building Parameters
	        List<NameValuePair> params2 = new ArrayList<NameValuePair>();
	        params2.add(new BasicNameValuePair("target", "room"));
	        // The second request lists all rooms of the auto lobby. These entries get "false" for
	        // both of the last two fields.
	        params2.add(new BasicNameValuePair("strFunction", "getAllRoomsFromAutoLobby"));
	        params2.add(new BasicNameValuePair("idPlaceAuto", idPlaceAuto));
	        params2.add(new BasicNameValuePair("idUser", idConnectedUser));
	        
	        // getting JSON Object
	        json = jParser.makeHttpRequest(texten_middleware, "POST", params2);
	        if(json == null) {
	        	fireGlobalError();
	        	// A null second response returns without the second batch; entries from the first
	        	// request stay in dataList.
	        	return null;
	        }
	        
	        try {
	            // Checking for SUCCESS TAG
	            int success = json.getInt("success");
	            if (success == 1) {
	            	// Get the list of rooms
	                rooms = json.getJSONArray("rooms");
	                
	                int begin = dataList.size();
	                int end = dataList.size() + rooms.length();
		            for(int i = begin ; i < end; i++){
		            	JSONObject item = rooms.getJSONObject(i - begin);
		                
		            	String id = item.getString("id");
		            	String name = item.getString("name");
		            	String description = item.getString("description");
		            	String creationDate = item.getString("creationDate");
		            	String maxParticipant = item.getString("maxParticipant");
		            	String nbParticipant = item.getString("nbPart");
		            	String idCreator = item.getString("idCreator");
		            	String pseudoCreator = item.getString("pseudo");
		            	String avatarCreator = item.getString("nameAvatar");
		            	
		            	dataList.add("room§" + id + "§" + name + "§" + description + "§" + creationDate + "§" + maxParticipant
		            			+ "§" + nbParticipant + "§" + idCreator + "§" + pseudoCreator + "§" + avatarCreator + "§" + "false" + "§" + "false");
		            }

	            } else {
	            	fireGlobalError();
	            }
	        } catch (JSONException e) {
	        	fireGlobalError();
	        }
	        
	        
	        return null;
	    }
	
	    /**
	     * After completing background task display the rooms
	     * **/
	    protected void onPostExecute(String result) {
            
	    	// Clearing the flag here means later fixes take the place-change branch of
	    	// handlePosition.
	    	reloadInPorgress = false;
	        
	        runOnUiThread(new Runnable() {
				public void run() {
					
					CustomTextView lblNoLobbiesMsg = (CustomTextView)findViewById(R.id.lblNoLobbiesMsg);
					
					// With no entries, only the message is shown, and the list view keeps whatever
					// adapter it had before.
					if(dataList.size() > 0) {
						ListView listAutoLobbies = (ListView)findViewById(R.id.listAutoLobbies);
						lblNoLobbiesMsg.setVisibility(View.INVISIBLE);
						
			            // The adapter gets the full entry list along with the user and place ids
			            // that the rows need.
			            LobbiesListAdapter adapter = new LobbiesListAdapter(getApplicationContext(), dataList, idConnectedUser, idPlace, namePlace);
			            listAutoLobbies.setAdapter(adapter);
					} else {
						lblNoLobbiesMsg.setVisibility(View.VISIBLE);
					}
		            
					// Hidden on every outcome, including failed requests.
					loadingView.setVisibility(View.INVISIBLE);
		    	}
			});
	    }
	}
	
	//Check if it's an int
	public boolean isInteger( String input ) {
	   // True only when parseInt accepts the text: "12" passes, while "12.5", "" and "99999999999"
	   // (beyond int range) fail. A null input also throws NumberFormatException and gives false.
	   boolean result = false;
	   try
	   {
	        Integer.parseInt( input );
	        result = true;
	   }
	   catch( NumberFormatException e )
	   {
	   }
	   return result;
	}
	
	/**
	 * Background Async Task to load the squares around the user
	 * */
	class getAllSquares extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		}
	
	    @Override
	    protected String doInBackground(String... args) {
	    	// Takes whatever fix is stored when the background thread starts, which may be newer
	    	// than the fix that started the task.
	    	String latUserVal = String.valueOf(currentUserLocationForGeo.getLatitude());
			String longUserVal = String.valueOf(currentUserLocationForGeo.getLongitude());
	        // Building Parameters
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("target", "place"));
	        // Asks the server for the square corner points around the user's position.
	        params.add(new BasicNameValuePair("strFunction", "getAllSquaresInPerimeter"));
	        
	        params.add(new BasicNameValuePair("latUser", latUserVal));
	        params.add(new BasicNameValuePair("longUser", longUserVal));
	        
	        // getting JSON Object
	        JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
	        // Returns null, so onPostExecute clears the squares and the next accurate fix can try
	        // again.
	        if(json == null) {
	        	return null;
	        }
	        
			try {
	            // Checking for ERROR TAG
	            int error = json.getInt("error");
	            if (error == 0) {
	            	
	            	// Get the list of square points
	                squares = json.getJSONArray("squares");
	                
	                // The response is a flat list of corner rows. Every four consecutive rows form
	                // one square, which takes its ids and names from the fourth row. For example,
	                // 10 rows give squares from rows 0 to 3 and 4 to 7, and rows 8 and 9 are
	                // dropped.
	                int indexS = 0;
	                ArrayList<Points> contour = new ArrayList<Points>();
	                
		            for(int i = 0 ; i < squares.length(); i++){
		            	JSONObject item = squares.getJSONObject(i);
		                
		            	String idSquare = item.getString("idSquare");
		            	
		            	String idPoint = item.getString("idPoint");
		            	String latitude = item.getString("latitude");
		            	String longitude = item.getString("longitude");
		            	
		            	String idPlace = item.getString("idPlace");
		            	String namePlace = item.getString("namePlace");
		            	
		            	// Each corner is parsed from its text fields; latitude and longitude
		            	// become doubles.
		            	contour.add(new Points(Integer.parseInt(idPoint),Double.parseDouble(latitude),Double.parseDouble(longitude)));
		                
		            	//For each 4 points, we make a square
		            	if(indexS == 3) {
		            		// indexS goes to -1 here and back to 0 after the increment below,
		            		// starting the next group of four.
		            		Square square = new Square(Integer.parseInt(idSquare), contour, idPlace, namePlace);
		            		allSquare.add(square);
		            		
		            		contour = new ArrayList<Points>();
		            		indexS = -1;
		            	}
		            	
		            	indexS++;
		            }
		            // "squares" is returned only when error is 0; any other error code reaches the
		            // final null.
		            return "squares";
	            }
	        } catch (JSONException e) {
	 			// A JSON exception returns null after squares may already have been added;
	 			// onPostExecute clears them.
	 			e.printStackTrace();
	 		}
	        
	        return null;
	    }
	
	    /**
	     * After loading the squares, check the user's position
	     * **/
	    protected void onPostExecute(String result) {
	    	// Cleared on every outcome so the next fix may start another request when this one
	    	// failed.
	    	isLookingForSquares = false;
	    	// Clearing here drops any squares added before the failure, so a retry does not hold
	    	// duplicates.
	    	if(result == null) {
	    		//The squares didn't come: the next position asks for them again
	    		allSquare.clear();
	    		return;
	    	}
	    	// Stays true for the life of this activity, so squares are fetched only once after a
	    	// success.
	    	hasLookForSquares = true;
	    	
	    	// Acts on the stored fix right away instead of waiting for the next location update.
	    	handlePosition();
	    }
	}
	
}
