/*
 * Runs one chat room that is tied to the user's position, combining HTTP posts to a middleware for
 * stored data with a raw socket to a chat server for live lines. Normally onCreate takes the room
 * from the intent extras and starts a chain of loads: getUserChatView, then getMessagesOfRoom,
 * then initRoomUser, whose CommunicationThread hands each incoming line to updateUIThread on the
 * main thread. When the extras say "needReload", the user id is read from a stored file instead,
 * and the room is found through location: onLocationChanged, then getAllSquares, then
 * handlePosition, then getRoomById, which rejoins the normal chain. Sending a message writes it to
 * the socket and stores it through addMessage. handlePosition also sends the user to another
 * screen once the position leaves the current place. The list rows, the remaining-message counter
 * and the display flags are shared fields that these steps read and update in turn.
 */
package com.talronia.textenApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own LocationListener, so the same callbacks serve both the reload path and
 * the check that the user is still inside the place.
 */
public class ChatActivity extends Activity implements LocationListener{
	
	
	 /**
	  * Raw rows from getAllSquares, where every four rows describe one square.
	  */
	 JSONArray squares = null;
	 /**
	  * Squares built from those rows and tested by isAvailablePlace; onPostExecute of
	  * getAllSquares clears the list when a fetch fails.
	  */
	 ArrayList<Square> allSquare = new ArrayList<Square>();
	 
	Context currentContext;
	
	/**
	 * Every HTTP task posts to this endpoint and chooses the server function with the "target" and
	 * "strFunction" parameters.
	 */
	private static String texten_middleware = "https://backend.example/middleware.php";
	
	/**
	 * Holds either the user id from the extras or the literal "needReload", which means the user
	 * id and the place must be rebuilt from the stored file and the location.
	 */
	String idConnectedUser;
	String idPlace;
	String namePlace;
	String idRoom;
	String nameRoom;
	String descrRoom;
	String idCreator;
	String nbPart;
	
	/**
	 * Set to each pseudo while history loads, and again when the first live message arrives in an
	 * empty room.
	 */
	String previousPseudo = "";
	/**
	 * Marks a reload in progress, so onResume does not start a second needReloadUserData and
	 * handlePosition loads the room only once.
	 */
	Boolean reloadInPorgress = false;
	/**
	 * Sender of the last non-system line shown live, so that consecutive lines from one sender are
	 * shown without repeating the full sender details.
	 */
	String previousGlobalPseudo = "";
	/**
	 * Sender of the last message loaded from history, so the first live line can continue that
	 * sender's run; it is used only once.
	 */
	String lastPseudo = "";
	/**
	 * The "yyyy-MM-dd" prefix of the last loaded message; a date header is added whenever the next
	 * message starts a new day.
	 */
	String previousMessageDate = "";
	/**
	 * Stays null until getUserChatView decides; the participation check after a successful
	 * addMessage unboxes it, so it must be set before any message is sent.
	 */
	Boolean isAdmin = null;
	
	/**
	 * The quota is 15 for the room creator and 10 for anyone else.
	 */
	int nbMaxMsg = 0;
	/**
	 * Computed as the quota minus the count the server reports, and lowered by one each time the
	 * user's own line comes back from the chat server.
	 */
	int nbMsgLeft = 0;
	
	String pseudoConnectedUser = null;
	String nbMsgConnectedUser = null;
	String nameAvatarConnectedUser = null;
	String rgbColorAvatarConnectedUser = null;
	String textIsBlackConnectedUser = null;
	
	/**
	 * A new adapter is built every time the list changes.
	 */
	MessagesListAdapter adapter = null;
	
	/**
	 * Each entry is one row of eight fields separated by "§": pseudo, date, content, "null",
	 * textIsBlack, rgbColor, avatar name, needFullDisplay; system rows use the same layout with
	 * "useless" placeholders.
	 */
	ArrayList<String> dataList;
	/**
	 * One socket is shared: whichever of initRoomUser or sendMessage runs first creates it on a
	 * background thread, and onDestroy closes it.
	 */
	Socket socket = null;
	// the JVM property texten.chat points the chat at another server
	String chatServerHost = System.getProperty("texten.chat", "203.0.113.10");
	
	/**
	 * Shown while the user data and the messages load, and hidden once the messages are displayed.
	 */
	RelativeLayout loadingView;
	
	/**
	 * Set when the room had no messages, so the first live message restarts the list and drops the
	 * "noOne" placeholder.
	 */
	Boolean noMsg;
	/**
	 * These two flags keep the "three left" and "all used" warnings to one each for the life of
	 * the activity.
	 */
	Boolean allUsedLeftMsgDisplayed;
	Boolean threeLeftMsgDisplayed;
	/**
	 * While true, opening the keyboard does not show the counter hint, because nbMsgLeft is not
	 * known yet.
	 */
	Boolean firstLoadInProgress;
	
	//location managers
	private LocationManager lm;
	private double longitude;
	private double latitude;
	private double altitude;
	/**
	 * Accuracy is in metres; only fixes under 50 start the square fetch or the position check.
	 */
	private float accuracy;
	
	/**
	 * Created on the main thread in onCreate, so the Runnables that CommunicationThread posts to
	 * it run on the UI thread.
	 */
	Handler updateConversationHandler;

	/**
	 * One JSONParser is shared by every HTTP task.
	 */
	JSONParser jParser = new JSONParser();
	JSONObject userObj = null;
	JSONArray messages = null;
	
	/**
	 * hasLookForSquares becomes true only after a successful fetch, while isLookingForSquares
	 * blocks a second fetch while one is running.
	 */
	boolean hasLookForSquares = false;
	boolean isLookingForSquares = false;
	
	Location currentUserLocationForGeo = null;//currentloc used for geofences



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//enlever le top bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Set before any listener exists, so the keyboard listener cannot show a counter hint
		// before the first load has finished.
		firstLoadInProgress = true;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		//init variables
		currentContext = this;
		noMsg = false;
		allUsedLeftMsgDisplayed = false;
		threeLeftMsgDisplayed = false;
		updateConversationHandler = new Handler();
		
		loadingView = (RelativeLayout)findViewById(R.id.loadingView);
		
		//handle the send message button
		final Button btnSend = (Button)findViewById(R.id.btnSend);
		// The bold font is loaded from the app assets and used only on the send button.
		Typeface customBoldFont = Typeface.createFromAsset(getApplicationContext().getAssets(),"fonts/Panton-Bold.otf");
		btnSend.setTypeface(customBoldFont);

		
		final EditText inputMsg = (EditText)findViewById(R.id.inputMsg);

	        btnSend.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	//add message to database and concatenate to the view
	            	String message = inputMsg.getText().toString().replace("#/#", "");
	            	
	            	// Every "#/#" has already been removed, because the socket frames use it to
	            	// separate fields; text that was empty, or held only the separator, sends
	            	// nothing.
	            	if (message.length() > 0) {
	            		// The message goes out twice: over the socket so the room sees it live,
	            		// and through addMessage so the server stores it.
	            		sendMessage(message, idRoom, textIsBlackConnectedUser, rgbColorAvatarConnectedUser, nameAvatarConnectedUser);
	            		
	            		new addMessage().execute(message);
	            		
	            		inputMsg.setText("");
	            		
	            		//update Hint
	            		//"Votre message [22 messages restants]"
	            		String msgHint = getResources().getString(R.string.typeMsg);
	            		// nbMsgLeft drops only when this message comes back from the chat server,
	            		// so the hint counts ahead by one: with 3 left it reads 2 with the plural
	            		// label.
	            		msgHint += String.valueOf(nbMsgLeft - 1);
	            		if (nbMsgLeft - 1 > 1) {
	            			msgHint += " " + getResources().getString(R.string.leftMsgsPlural);
	            		}
	            		else {
	            			msgHint += " " + getResources().getString(R.string.leftMsgsSingular);
	            		}
	            		
	            		// Reached when this was the last message (nbMsgLeft was 1): the keyboard
	            		// is closed and the input and button are disabled.
	            		if (nbMsgLeft - 1 < 1) {//fin des messages
	            			//Mettre tt en gris
	            			//fermer le clavier
	            			InputMethodManager imm = (InputMethodManager)getSystemService(
	            				      Context.INPUT_METHOD_SERVICE);
	            				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            			
	            			btnSend.setEnabled(false);
	    	            	btnSend.setTextColor(getResources().getColor(R.color.brownishGrey));
	    	            	inputMsg.setEnabled(false);
	    	            	
	    	            	inputMsg.setHint(getResources().getString(R.string.message));
	            		}
	            		else {
	            			inputMsg.setHint(msgHint);
	            		}

	            	}
	            }
	     });
	        
	    //comportement du bouton back commun a touts (del cookie user)
		RelativeLayout backButton = (RelativeLayout)findViewById(R.id.fakeBackButton);
		// In the normal case the room session is ended and the activity finishes. In the reload
		// case it instead opens LobbiesActivity for the place found by handlePosition, and until
		// idPlace and namePlace are known a press does nothing.
		backButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	
		    		Bundle bund = getIntent().getExtras();
		    		
		    		if (!bund.getString("idConnectedUser").equals("needReload")) {
		        		new eraseUserRoomSession().execute();
		        		
		        		finish();
		    		}
		    		else {
		    			//go to place
		    			if (idPlace != null && namePlace != null) {
			    			new eraseUserRoomSession().execute();
			            	
		    		    	Intent intent = new Intent(ChatActivity.this, LobbiesActivity.class);
		    				Bundle b = new Bundle();
		    				b.putString("idConnectedUser", idConnectedUser);
		    				b.putString("idPlace", idPlace);
		    				b.putString("namePlace", namePlace);
		    				intent.putExtras(b);
		    				startActivity(intent);
		    			}
		    		}
	            }
	     });
		
		//handle show and hide keyboard
		final SoftKeyboardHandledLinearLayout mainView = (SoftKeyboardHandledLinearLayout)findViewById(R.id.viewChat);
		mainView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
		    
			@Override
		    public void onSoftKeyboardShow() {
		        // do something when the keyboard is showed
		    	if (!firstLoadInProgress) {
			    	// Unlike the send handler, this hint shows nbMsgLeft as it is, because no
			    	// message is pending.
			    	String msgHint = getResources().getString(R.string.typeMsg);
				    msgHint += String.valueOf(nbMsgLeft);
				    if (nbMsgLeft > 1) {
				    	msgHint += " " + getResources().getString(R.string.leftMsgsPlural);
				    }
				    else {
				    	msgHint += " " + getResources().getString(R.string.leftMsgsSingular);
				    }
				    inputMsg.setHint(msgHint);
		    	}
		    }
		    
			@Override
		    public void onSoftKeyboardHide() {
		        // do something when the keyboard is hidden
		    	String msgHint = getResources().getString(R.string.message);
		    	// When the keyboard hides, the counter is replaced by the plain message hint.
		    	inputMsg.setHint(msgHint);
		    }
		});

        // Get feed from extras
		Bundle b = getIntent().getExtras();
		idConnectedUser = b.getString("idConnectedUser");
		
		// Only the normal path trusts the room extras; the "needReload" path keeps only idRoom and
		// gets the rest from the server.
		if (!idConnectedUser.equals("needReload")) {
	        idPlace = b.getString("idPlace");
	        namePlace = b.getString("namePlace");
	        idRoom = b.getString("idRoom");
	        nameRoom = b.getString("nameRoom");
	        descrRoom = b.getString("descrRoom");
	        idCreator = b.getString("idCreator");
	        nbPart = b.getString("nbPart");
	
			//fill the view
			TextView titleRoomChat = (TextView)findViewById(R.id.titleRoomChat);
			titleRoomChat.setText(nameRoom);
			
			//gerer les 2 lignes possibles
			final TextView txtDescrRoom = (TextView)findViewById(R.id.txtDescrRoom);
			txtDescrRoom.setText(descrRoom);
			// Each tap switches the description between one line cut off with an ellipsis and up
			// to ten lines.
			txtDescrRoom.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	int nbLine = txtDescrRoom.getLineCount();
		    			if (nbLine > 1) {
		    				txtDescrRoom.setEllipsize(TruncateAt.END);
		    				txtDescrRoom.setMaxLines(1);
		    			}
		    			else {
		    				txtDescrRoom.setEllipsize(null);
		    				txtDescrRoom.setMaxLines(10) ;
		    			}
		            }	
		     });
			
			//start by loading users params in order to know if he's the creator
			new getUserChatView().execute();
		}
		else {
			// In this path the view is filled later, by getRoomById once handlePosition has found
			// the place.
			needReloadUserData();
		}

	}
	
	/**
	 * Used only to warn the user; loading goes on even when no network is reported.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * The task flags make HomeActivity the only activity left after this one finishes.
	 */
	public void goToHome() {
		//destroy user hall session without add a new one
		new removeUserHallSession().execute();
		Intent intent = new Intent(ChatActivity.this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Reads the stored user id from the app's private configUser.xml and then waits for location
	 * fixes. An empty or missing file sends the user home; otherwise the load resumes in
	 * onLocationChanged once the squares are known.
	 */
	private void needReloadUserData() {
		//reload user data from the stored cookie
		//go to home as there is no cookie
		Bundle b = getIntent().getExtras();
		idRoom = b.getString("idRoom");
		
		reloadInPorgress = true;
		
		try {
			//recharger cookie
			String FILENAME = "configUser.xml";
			
			FileInputStream fis = openFileInput(FILENAME);
			InputStreamReader isr = new InputStreamReader(fis);
		    BufferedReader bufferedReader = new BufferedReader(isr);
		    StringBuilder sb = new StringBuilder();
		    String line;
		    // Lines are joined with no separator, so a file holding "12" on one line yields the id
		    // "12".
		    while ((line = bufferedReader.readLine()) != null) {
		        sb.append(line);
		    }
		    bufferedReader.close();
		    
			if (sb.toString().equals("")) {
				goToHome();
			}
			else {
				idConnectedUser = sb.toString();
				
				// Without a network connection the user only sees a toast, and location updates
				// are still requested.
				if(!isNetworkAvailable()) {
		    		String text = getResources().getString(R.string.lblNoInternet);
		    		Toast toast = Toast.makeText(currentContext, text, Toast.LENGTH_LONG);
		    		toast.setGravity(Gravity.CENTER, 0, 0);
		    		toast.show();
		    	}
		    	
				lm = (LocationManager) getSystemService(LOCATION_SERVICE);
				//check if gps/network localisation is enabled
		    	if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
		    		// Both providers are requested only when GPS is enabled; a minimum time and
		    		// distance of 0 deliver every update.
		    		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		    		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		    	}
		    	else {
		    		fireGpsError();
		    	}
			}
		}catch(FileNotFoundException e) {
			goToHome();
		}
	    catch(IOException e) {
	    	
	    }
	}
	
	/**
	 * Posts its toast to the UI thread, so it can be called from any thread.
	 */
	void fireGpsError() {
		runOnUiThread(new Runnable() {
    		public void run() {
    			String text = getResources().getString(R.string.lblNoLocalisation);
    			Toast toast = Toast.makeText(currentContext, text, Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.CENTER, 0, 0);
    			toast.show();
    		}
    	});
	}
	
	@Override
    public void onResume() {
		
        super.onResume();
        
        // Each time the activity comes back, unread messages are cleared, the room session is
        // registered again and location updates restart; onPause undoes the session and the
        // updates. After needReloadUserData has swapped the sentinel for a stored id, this first
        // branch is taken.
        if (!idConnectedUser.equals("needReload")) {
        
	        //Start user session on that room
	        new removeUnreadMessages().execute();
	      	new registerUserRoomSession().execute();
	        
	        //Handle geofence and check if still in a room
	      	lm = (LocationManager) getSystemService(LOCATION_SERVICE);
	    	//check if gps/network localisation is enabled
	    	if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
	    		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	    		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
	    	}
	    	else {
	    		fireGpsError();
	    	}
        }
        else {
        	// Prevents a second needReloadUserData when onResume follows onCreate on the reload
        	// path, for example after goToHome left the sentinel in place.
        	if (!reloadInPorgress) {
        		needReloadUserData();
        	}
        }
    }
	
	@Override
    protected void onPause() {
        // Ending the room session and removing the location listener also stop the position
        // redirects while the activity is in the background.
        super.onPause();
       //Delete session for that room
       	new eraseUserRoomSession().execute();
       	
    	lm.removeUpdates(this);
     }

	@Override
	public void onLocationChanged(Location location) {
		// Every fix replaces the stored position. The first fix under 50 m starts the square
		// fetch, and handlePosition does nothing until that fetch has succeeded.
		latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        accuracy = location.getAccuracy();
        
        currentUserLocationForGeo = location;
		
        //look for all squares around the user
		if (!hasLookForSquares && !isLookingForSquares && (accuracy < 50)) {
			isLookingForSquares = true;
			new getAllSquares().execute();
		}
        
        handlePosition();
	}
	
	/**
	 * Splits the "valid§id§name" result of isAvailablePlace. On the reload path the first call
	 * takes that place and loads the room, even when no square matched and both values come back
	 * as the text "null". Later calls compare the place with the current one and leave the room
	 * when it differs or is gone.
	 */
	public void handlePosition() {
		if (hasLookForSquares && (accuracy < 50)) {
			//check if is on a place
			String[] data = isAvailablePlace(currentUserLocationForGeo, true).split("§");
			String isValid = data[0];
			String idPlace = data[1];
			String namePlaceVal = data[2];
			
			if (reloadInPorgress) {
				//need to reload the room from the server, once: the next positions only follow the user
				reloadInPorgress = false;
				this.idPlace = idPlace;
				namePlace = namePlaceVal;
				
				// The AsyncTask is started from the UI thread.
				runOnUiThread(new Runnable() {
		    		public void run() {
		    			new getRoomById().execute();
		    		}
		    	});
			}
			else {
				// Outside every square: location updates stop, both sessions are ended and
				// NoLobbiesActivity takes over the task with the user's coordinates.
				if (isValid.equals("false")) {
					//Not in a place
					//redirect user to the fake lobbies
					lm.removeUpdates(this);//avoid any issues
					
					//clean the previous session
					new eraseUserRoomSession().execute();
					new removeUserHallSession().execute();
					
					Intent intent = new Intent(ChatActivity.this, NoLobbiesActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					Bundle b = new Bundle();
					b.putString("idConnectedUser", idConnectedUser);
					b.putString("latUser", String.valueOf(currentUserLocationForGeo.getLatitude()));
					b.putString("longUser", String.valueOf(currentUserLocationForGeo.getLongitude()));
					intent.putExtras(b);
					startActivity(intent);
				}
				else {
					//Still in a place, check if the place is still the same
					if (!namePlace.equals(namePlaceVal)){
						//Not in the same place, update user_object_hall and redirect in LobbiesActivity
						this.idPlace = idPlace;
						// Places are compared by name. The new id is stored before this task runs,
						// because the task reads idPlace as the new hall.
						new removeUserHallSessionAndAddNewOne().execute();
						lm.removeUpdates(this);//avoid any issues
						
						//delete user room session
						new eraseUserRoomSession().execute();
						
						Intent intent = new Intent(ChatActivity.this, LobbiesActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						Bundle b = new Bundle();
						b.putString("idConnectedUser", idConnectedUser);
						b.putString("idPlace", idPlace);
						b.putString("namePlace", namePlaceVal);
						intent.putExtras(b);
						startActivity(intent);
						finish();
					}
				}
			}
		}
	}
	
	/**
	 * Builds a bounding box from each square's points, widens it by 0.0002 degrees on every side,
	 * and tests the position against it. Returns "true" or "false", then the id and name of the
	 * last matching square in list order, all joined with "§". An empty square list gives
	 * "false§null§null".
	 */
	public String isAvailablePlace(Location location, boolean gps) {
		String inGoodLocation = "false";
		
		//get user position
	  	Double long_val = location.getLongitude();
	  	Double lat_val = location.getLatitude();
	  	
		//Check if the position selected is in the area of a place chat or lobby
		ArrayList<Boolean> isInSquares = new ArrayList<Boolean>();
	  	
		int indexSquare = 0;
		int goodIndexSquare = -1;
		
	  	for(Square cSquare : allSquare) {
	  		Double latMax = null;
			Double longMax = null;
			Double latMin = null;
			Double longMin = null;
			
			for (Points cPoint : cSquare.getPoints()) {
	  			Double cLat = cPoint.getLatitude();
	  			Double cLong = cPoint.getLongitude();
	  			
	  			if (latMin == null || latMin > cLat) {
	  				latMin = cLat;
	  			}
	  			
	  			if (latMax == null || latMax < cLat) {
	  				latMax = cLat;
	  			}
	  			
	  			if (longMin == null || longMin > cLong) {
	  				longMin = cLong;	
	  			}
	  			
	  			if (longMax == null || longMax < cLong) {
	  				longMax = cLong;
	  			}
	  		}
			
			//Add a small margin around the square
			latMin -= 0.0002;
			latMax += 0.0002;
			longMin -= 0.0002;
			longMax += 0.0002;
			
			
			
			// Example: corner latitudes from 48.8500 to 48.8510 accept any latitude from 48.8498
			// to 48.8512, with both bounds included.
			if (!((lat_val < latMin) || (lat_val > latMax))) {
				
				
				if (!((long_val < longMin) || (long_val > longMax))) {
					goodIndexSquare = indexSquare;
					isInSquares.add(true);
				}
			}
			indexSquare++;
	  	}
	  	
	  	// This list only ever receives true values, so any entry at all means the position is
	  	// inside a square.
	  	for(Boolean isIn : isInSquares){
	  		
	  		if (isIn) {
	  			inGoodLocation = "true";
	  		}
	  	}
	  	
	  	String idPl = "null";
	  	String namePl = "null";
	  	
	  	if (goodIndexSquare != -1) {
	  		idPl = allSquare.get(goodIndexSquare).getIdPlace();
	  		namePl = allSquare.get(goodIndexSquare).getNamePlace();
	  	}
	  	
	  	return inGoodLocation + "§" + idPl + "§" + namePl;
	}

	/**
	 * Every provider that is switched off shows the "no localisation" toast again.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		runOnUiThread(new Runnable() {
    		public void run() {
				fireGpsError();
    		}
		});
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	/**
	 * No status change is acted on.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch(status){
        case LocationProvider.OUT_OF_SERVICE:
        break;
        case LocationProvider.TEMPORARILY_UNAVAILABLE:
        break;
        case LocationProvider.AVAILABLE:
        break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
	return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows the generic error toast; the background tasks call it from worker threads.
	 */
	void fireGlobalError() {
		runOnUiThread(new Runnable() {
    		public void run() {
    			String text = getResources().getString(R.string.errorAppGlobal);
    			Toast toast = Toast.makeText(currentContext, text, Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.CENTER, 0, 0);
    			toast.show();
    		}
    	});
	}
	
	/**
	 * On a background thread, opens the socket to the chat server on port 7000 if needed and sends
	 * two frames: "init_room_user" for the room, then "iam" with the user's pseudo. Each frame is
	 * a command, "##:##", then five fields separated by "#/#" and filled out with "useless". It is
	 * called only after the messages are shown, so pseudoConnectedUser is set by then.
	 */
	public void initRoomUser(final String roomId, final String pseudoUser) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (socket == null) {
						socket = new Socket(chatServerHost, 7000);
					}

					OutputStream out = socket.getOutputStream();
					PrintWriter output = new PrintWriter(out);

					//first send a init_room_user to initialize the socket
					String strInit =  "init_room_user" + "##:##" + roomId + "#/#" + roomId + "#/#useless#/#useless#/#useless";
					//then send an iam string to initiallize user sockets
					String strConnect =  "iam" + "##:##" + pseudoUser + "#/#" + roomId + "#/#useless#/#useless#/#useless";
					
					// Two bytes per char give a CharBuffer of exactly strInit.length() chars; flip
					// moves the position back to 0 so print writes the whole string. No newline is
					// written between frames.
					ByteBuffer buf = ByteBuffer.allocate(2 * strInit.length());
					CharBuffer cbuf = buf.asCharBuffer();
					cbuf.put( strInit );
					cbuf.flip();
					output.print( cbuf );
					output.flush();
					
					ByteBuffer bufConnect = ByteBuffer.allocate(2 * strConnect.length());
					CharBuffer cbufConnect = bufConnect.asCharBuffer();
					cbufConnect.put( strConnect );
					cbufConnect.flip();
					output.print( cbufConnect );
					output.flush();

					// Live lines are read on their own thread from this same socket.
					new Thread(new CommunicationThread(socket)).start();

				} catch (IOException e) {
					// Toasts need the UI thread, so the failure is shown through runOnUiThread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(currentContext, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				}
				
			}
		}).start();
	}
	
	@Override
	protected void onDestroy(){
	    // Closing the socket also ends the blocking readLine in CommunicationThread.
	    super.onDestroy();
	 
	    try {
	        if(socket!=null)
	     	  socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends one "msg" frame with the content, room, text colour flag, colour and avatar file name.
	 * ".png" is added back because getUserChatView cut the extension off the avatar name.
	 */
	public void sendMessage(final String message, final String roomId, final String textIsBlack, final String rgbColor, final String avatarName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					if (socket == null) {
						socket = new Socket(chatServerHost, 7000);
					}
					
					OutputStream out = socket.getOutputStream();
	                PrintWriter output = new PrintWriter(out);
					String sendStr =  "msg" + "##:##" + message + "#/#" + roomId + "#/#" + textIsBlack + "#/#" + rgbColor + "#/#" + avatarName + ".png";
					ByteBuffer buff = ByteBuffer.allocateDirect(2 * sendStr.length());
					CharBuffer cb = buff.asCharBuffer();
					cb.put( sendStr );
					cb.flip();
					output.print( cb );
					output.flush();
				} catch (IOException e) {
					// A send failure is only logged, and the hint has already been lowered on the
					// UI.
					Log.i("exc", e.getMessage());
				}
			}
		}).start();
	}
	

	
	// Get a room by its id
	class getRoomById extends AsyncTask<String, String, String> {

	/**
	 * Fills the room fields from the server. onPostExecute needs all four to be non-null, so on
	 * the reload path, where they start out null, a failed request ends in goToHome.
	 */
	protected String doInBackground(String... args) {
		
	// Building Parameters
	List<NameValuePair> params = new ArrayList<NameValuePair>();
	params.add(new BasicNameValuePair("target", "room"));
	params.add(new BasicNameValuePair("strFunction", "getRoomById"));
	params.add(new BasicNameValuePair("idRoom", idRoom));
	// getting JSON string from URL
	JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
	
	if (json != null) {
		try {
			// Checking for SUCCESS TAG
			int error = json.getInt("error");
			if (error == 0) {
				
				JSONObject room = json.getJSONObject("room");
				if (room != null) {
					nameRoom = room.getString("name");
					descrRoom = room.getString("description");
					idCreator = room.getString("idCreator");
					nbPart = room.getString("nbPart");
				}
			} else {
				// A server error shows a toast, and then onPostExecute still sends the user home
				// because the fields stay null.
				fireGlobalError();
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
		return null;
	}
	
	 protected void onPostExecute(String result) {
		 // updating UI from Background Thread
		runOnUiThread(new Runnable() {
			public void run() {
				// onPostExecute already runs on the UI thread, so this Runnable runs at once.
				// After the view is filled, the normal chain starts with getUserChatView.
				if (nameRoom != null && descrRoom != null && idCreator != null && nbPart != null) {
					//fill the view
					TextView titleRoomChat = (TextView)findViewById(R.id.titleRoomChat);
					titleRoomChat.setText(nameRoom);
					
					//gerer les 2 lignes possibles
					final TextView txtDescrRoom = (TextView)findViewById(R.id.txtDescrRoom);
					txtDescrRoom.setText(descrRoom);
					txtDescrRoom.setOnClickListener(new View.OnClickListener() {
				            public void onClick(View v) {
				            	int nbLine = txtDescrRoom.getLineCount();
				    			if (nbLine > 1) {
				    				txtDescrRoom.setEllipsize(TruncateAt.END);
				    				txtDescrRoom.setMaxLines(1);
				    			}
				    			else {
				    				txtDescrRoom.setEllipsize(null);
				    				txtDescrRoom.setMaxLines(10) ;
				    			}
				            }	
				     });
										
					//start by loading users params in order to know if he's the creator
					new getUserChatView().execute();
					new removeUnreadMessages().execute();
				}
				else {
					//go to home cause of the error
					goToHome();
				}
	    	}
	});
	}

	}
	
	// Async task that removes the unread messages of the room
	class removeUnreadMessages extends AsyncTask<String, String, String> {
		
		/**
		 * Like the other session tasks below, it ignores the response and reads idConnectedUser
		 * and idRoom when it runs, not when it is created.
		 */
		protected String doInBackground(String... args) {
		
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("target", "user"));
		params.add(new BasicNameValuePair("strFunction", "removeUnreadMessages"));
		params.add(new BasicNameValuePair("idUser", idConnectedUser));
		params.add(new BasicNameValuePair("idRoom", idRoom));
		// getting JSON string from URL
		jParser.makeHttpRequest(texten_middleware, "POST", params);
	
		return null;
		}
	}
	
	// Async task that removeUserHallSessionAndAddNewOne when the user moves to another place
	class removeUserHallSessionAndAddNewOne extends AsyncTask<String, String, String> {
		
		protected String doInBackground(String... args) {
		
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("target", "user"));
		params.add(new BasicNameValuePair("strFunction", "removeUserHallSessionAndAddNewOne"));
		params.add(new BasicNameValuePair("idUser", idConnectedUser));
		// idPlace has already been updated to the new place by handlePosition before this task is
		// started.
		params.add(new BasicNameValuePair("idHall", idPlace));
		// getting JSON string from URL
		jParser.makeHttpRequest(texten_middleware, "POST", params);
	
		return null;
		}
	}
	
	// Async task that removeUserHallSession of the user
	class removeUserHallSession extends AsyncTask<String, String, String> {
		
		protected String doInBackground(String... args) {
		
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("target", "user"));
		params.add(new BasicNameValuePair("strFunction", "removeUserHallSession"));
		// Ends the hall session without opening a new one, which goToHome and the "left every
		// square" case rely on.
		params.add(new BasicNameValuePair("idUser", idConnectedUser));
		// getting JSON string from URL
		jParser.makeHttpRequest(texten_middleware, "POST", params);
	
		return null;
		}
	}
	
	// Async task that erase user room session of the room. when the user leaves the room 
	class eraseUserRoomSession extends AsyncTask<String, String, String> {
		
		/**
		 * Started when leaving by the back button, in onPause, on a change of place and on an
		 * inactivity return, so it can run more than once for one visit.
		 */
		protected String doInBackground(String... args) {
		
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("target", "user"));
			params.add(new BasicNameValuePair("strFunction", "eraseUserRoomSession"));
			params.add(new BasicNameValuePair("idUser", idConnectedUser));
			params.add(new BasicNameValuePair("idRoom", idRoom));
			// getting JSON string from URL
			jParser.makeHttpRequest(texten_middleware, "POST", params);
		
			return null;
		}
	}
	
	// Async task that registerUserRoomSession that register the user session on a specific room 
	class registerUserRoomSession extends AsyncTask<String, String, String> {
		
		/**
		 * Started on every onResume; it pairs with eraseUserRoomSession in onPause.
		 */
		protected String doInBackground(String... args) {
			
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("target", "user"));
			params.add(new BasicNameValuePair("strFunction", "registerUserRoomSession"));
			params.add(new BasicNameValuePair("idUser", idConnectedUser));
			params.add(new BasicNameValuePair("idRoom", idRoom));
			// getting JSON string from URL
			jParser.makeHttpRequest(texten_middleware, "POST", params);
			
			return null;
		}
	}
	

	// Async task to save user participation
	class saveUserParticipation extends AsyncTask<String, String, String> {
		
		/**
		 * Started from addMessage when the stored message was among the user's first.
		 */
		protected String doInBackground(String... args) {
		
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("target", "user"));
		params.add(new BasicNameValuePair("strFunction", "userParticipeToThisRoom"));
		params.add(new BasicNameValuePair("idUser", idConnectedUser));
		params.add(new BasicNameValuePair("idRoom", idRoom));
		// getting JSON string from URL
		jParser.makeHttpRequest(texten_middleware, "POST", params);
		
		return null;
		}
	}
	
	


// Async task to add a message
	class addMessage extends AsyncTask<String, String, String> {

	protected String doInBackground(String... args) {
	// The message text is the only argument execute receives.
	String content = args[0];
		
	// Building Parameters
	List<NameValuePair> params = new ArrayList<NameValuePair>();
	params.add(new BasicNameValuePair("target", "message"));
	params.add(new BasicNameValuePair("strFunction", "addMessage"));
	params.add(new BasicNameValuePair("content", content));
	params.add(new BasicNameValuePair("idUser", idConnectedUser));
	params.add(new BasicNameValuePair("idRoom", idRoom));
	
	// The server still receives these two parameters, but the client sends placeholders for them.
	params.add(new BasicNameValuePair("creationDate", "useless"));
	params.add(new BasicNameValuePair("labelColor", "useless"));
	
	// getting JSON string from URL
	JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
	
	try {
		if (json != null) {
			// Checking for SUCCESS TAG
			int error = json.getInt("error");
			// Both keys must be present, or the JSONException skips every outcome and only prints
			// the stack trace.
			int stillExist = json.getInt("stillExist");
			if (error == 0) {
				// Error 0 with stillExist 0 shows the inactivity toast, ends the room session and
				// sends the user back to LobbiesActivity for the current place.
				if (stillExist == 0) {
					runOnUiThread(new Runnable() {
						public void run() {
							String text = getResources().getString(R.string.moveForInactivity);
							Toast toast = Toast.makeText(currentContext, text, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							
							//return to the lobby activity
	
			            	Intent intent = new Intent(ChatActivity.this, LobbiesActivity.class);
							
							//remove user session in the room
			            	new eraseUserRoomSession().execute();

							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							Bundle b = new Bundle();
					  		b.putString("idConnectedUser", idConnectedUser);
					  		b.putString("idPlace", idPlace);
					  		b.putString("namePlace", namePlace);
							intent.putExtras(b);
							startActivity(intent);
						}
					});
				}
				else {
					//Message has been add successfully
					//save the user participation when one message has been used (its echo may not be back yet)
					runOnUiThread(new Runnable() {
						public void run() {
							// The thresholds are one below each quota, so the first message
							// qualifies whether or not its socket echo has already lowered
							// nbMsgLeft: a member is at 10 before the echo and at 9 after it.
							if ((nbMsgLeft >= 14 && isAdmin) || (nbMsgLeft >= 9 && (!isAdmin))) {
								new saveUserParticipation().execute();
							}
						}
					});
				}
			} else {
				fireGlobalError();
			}
		} else {
			fireGlobalError();
		}
	} catch (JSONException e) {
		e.printStackTrace();
	}

	return null;
	}
	}
	
	/**
	 * Reads the socket one line at a time until the server closes it (null) or a read fails, for
	 * example after onDestroy has closed the socket.
	 */
	class CommunicationThread implements Runnable {
		private BufferedReader input;

		public CommunicationThread(Socket clientSocket) {
			try {
				input = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					String read = input.readLine();
					if (read == null) {
						//the chat server closed the connection
						return;
					}

					// Each line is handed to the main-thread handler, because only the UI thread
					// may change the list.
					updateConversationHandler.post(new updateUIThread(read));
				} catch (IOException err) {
					err.printStackTrace();
					return;
				}
			}
		}
	}
	
	/**
	 * Turns one live line into list rows, updates the counter and the warnings, and redraws the
	 * list.
	 */
	class updateUIThread implements Runnable {
		private String msg = null;
	
		public updateUIThread(String str) {
			this.msg = str;
		}
	
		@Override
		public void run() {
			if (this.msg != null) {
				// The sender is the first "§" field, and the pseudos "system", "systemmsghandler"
				// and "systemdatehandler" mark rows that are not user messages.
				String pseudo = this.msg.split("§")[0];
				
				//Add global date when first msg is displayed
				if (noMsg 
						&& !(pseudo.equals("system")) 
						&& !(pseudo.equals("systemmsghandler"))
						&& !(pseudo.equals("systemdatehandler"))) {
					// The room was empty, so the list held only today's date and the "noOne"
					// placeholder; the first real message restarts it with a fresh date header.
					dataList = new ArrayList<String>();
					previousPseudo = pseudo;
					
					//Add date before
					DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
		    		Date date = new Date();
		    		String dateVal = df.format(date);
					noMsg = false;
					dataList.add("systemdatehandler" + "§" + dateVal + "§useless§null§useless§useless§useless§useless");
				}
				
				// Example: history ends with pseudo p1 and previousGlobalPseudo is still empty; a
				// live line from p1 matches lastPseudo, so it is shown without full details and
				// lastPseudo is cleared; a following p1 line then matches previousGlobalPseudo.
				String needFullDisplay = "true";
				
				//avoid the image load if the pseudo is the same as before
				if (previousGlobalPseudo.equals(pseudo)) {
					needFullDisplay = "false";
				}
				else if (pseudo.equals(lastPseudo)) {
					//the last pseudo loaded from the database is only used once
					needFullDisplay = "false";
					lastPseudo = "";
				}
				
				//Decrement user messages left if the pseudo is mine
				if (pseudo.equals(pseudoConnectedUser)) {
					nbMsgLeft -= 1; 
				}
				
				// Adds the eighth field to the row, so the line from the server is expected to
				// carry the first seven.
				msg += "§" + needFullDisplay;
				dataList.add(msg);
				
				//add warning messages of left messages else
				if (nbMsgLeft == 3 && !(threeLeftMsgDisplayed)) {
					dataList.add("systemmsghandler§threeLeft§useless§null§useless§useless§useless§useless");
					threeLeftMsgDisplayed = true;
				}
				else {
					if (nbMsgLeft == 0 && !(allUsedLeftMsgDisplayed)) {
						dataList.add("systemmsghandler§allUsed§useless§null§useless§useless§useless§useless");
						allUsedLeftMsgDisplayed = true;
					}	
				}
				
		    	// The adapter is rebuilt from the whole list for every line, and the list is
		    	// scrolled to the last row.
		    	ListView listMessages = (ListView)findViewById(R.id.listMessages);
		    	adapter=new MessagesListAdapter(getApplicationContext(), dataList, idConnectedUser, idPlace, namePlace, pseudoConnectedUser, ChatActivity.this);
	            listMessages.setAdapter(adapter);
	            listMessages.setSelection(listMessages.getCount() - 1);
	            
	            // System rows do not break a sender's run.
	            if (!pseudo.equals("system")
	            		&& !(pseudo.equals("systemmsghandler"))
	            		&& !(pseudo.equals("systemdatehandler"))) {
	            	previousGlobalPseudo = pseudo;
	            }
			}
		}
	}
	
	
	
	// Async task to get all message of a specific room
	class getMessagesOfRoom extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			    
			    // The loading view stays up until onPostExecute has displayed the list.
			    loadingView.setVisibility(View.VISIBLE);

		}
	
		/**
		 * Builds the list from the stored messages, adding a date header whenever the "yyyy-MM-dd"
		 * prefix changes and marking repeat senders. A JSONException, including a missing
		 * "messages" array, is treated as an empty room.
		 */
		protected String doInBackground(String... args) {
			//clear data
			dataList = new ArrayList<String> ();
			
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			//Post args
			params.add(new BasicNameValuePair("target", "message"));
			params.add(new BasicNameValuePair("strFunction", "getAllMessages"));
			params.add(new BasicNameValuePair("idRoom", idRoom));
			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
			// A null response leaves dataList empty, and onPostExecute still shows the list and
			// opens the socket.
			if (json == null) {
				fireGlobalError();
				return null;
			}
			try {
				// Checking for SUCCESS TAG
				int error = json.getInt("error");
				// Any error value other than 1 counts as success.
				if (error != 1) {
					messages = json.getJSONArray("messages");
					// looping through All messages
					
					//provide needDisplayExtendedInfos as the last user can change
					String needFullDisplay = "true";
					String bdPreviousPseudo = "";
					for (int i = 0; i < messages.length(); i++) {
						JSONObject c = messages.getJSONObject(i);
						
						String curPseudo = c.getString("pseudo");
						String curContent = c.getString("content");
						String curCreationDate = c.getString("creationDate");
	
						String curRgbColor = c.getString("rgbColor");
						String curTextIsBlack = c.getString("textIsBlack");
						String curNameAvatar = c.getString("nameAvatar");
	
						previousPseudo = curPseudo;
						needFullDisplay = "true";
						// A message from the same sender as the one before it is marked "false",
						// so the full sender details are shown only on the first of a run.
						if (bdPreviousPseudo.equals(curPseudo)) {
							needFullDisplay = "false";
						}
						
						//Add date before each new date
						if (!(curCreationDate.substring(0, 10).equals(previousMessageDate))) {
							 DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
							 try {
								 DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
							     Date date = formatter.parse(curCreationDate);
							     String dateVal = df.format(date);
					   		
							     dataList.add("systemdatehandler" + "§" + dateVal + "§useless§" + "null" 
					   					+ "§useless§useless§useless§useless");
							 }
							 catch (ParseException e) {
								 e.printStackTrace();
							 }
						}
						
						// Rows from history carry all eight fields, and needFullDisplay comes
						// last.
						dataList.add(curPseudo + "§" + curCreationDate + "§" + curContent + "§" + "null" + "§" 
								+ curTextIsBlack + "§" + curRgbColor + "§" + curNameAvatar + "§" + needFullDisplay);
						
						bdPreviousPseudo = curPseudo;
						lastPseudo = curPseudo;
						
						previousMessageDate = curCreationDate.substring(0, 10);
					}
				} else {
					fireGlobalError();
				}
			} catch (JSONException e) {
				//no message in the room
				noMsg = true;
				
				//Add date before
				DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
	    		Date date = new Date();
	    		String dateVal = df.format(date);
				
				dataList.add("systemdatehandler" + "§" + dateVal + "§useless§" + "null" 
						+ "§useless§useless§useless§useless");
				dataList.add("systemmsghandler" + "§" + "noOne" + "§useless§null§useless§useless§useless§useless");
			}
	
			return null;
		}
	
	 	protected void onPostExecute(String result) {
		 // updating UI from Background Thread
		 
		reloadInPorgress = false;
		
		firstLoadInProgress = false;
		// With no messages left, the input and button start disabled.
		if (nbMsgLeft < 1) {
			//Disable write button view
    		final Button btnSend = (Button)findViewById(R.id.btnSend);
    		final EditText inputMsg = (EditText)findViewById(R.id.inputMsg);
    		btnSend.setEnabled(false);
        	btnSend.setTextColor(getResources().getColor(R.color.brownishGrey));
        	inputMsg.setEnabled(false);
		}
			

		//Display messages
		ListView listMessages = (ListView)findViewById(R.id.listMessages);
		adapter=new MessagesListAdapter(getApplicationContext(), dataList, idConnectedUser, idPlace, namePlace, pseudoConnectedUser, ChatActivity.this);
		listMessages.setAdapter(adapter);
		
	    loadingView.setVisibility(View.INVISIBLE);
	    
	    //Need to have loaded the users params before getting messages
	    initRoomUser(idRoom, pseudoConnectedUser);
		}

	}
	
	// Async task to get current room params
	
	class getUserChatView extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			    
				loadingView.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Loads the user's pseudo, message count, avatar and colours, and sets the quota: 15 if
		 * the user created the room, 10 otherwise. The rest of the chain starts from the UI
		 * Runnable, not from onPostExecute.
		 */
		protected String doInBackground(String... args) {
		
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				//Post args
				params.add(new BasicNameValuePair("target", "user"));
				params.add(new BasicNameValuePair("strFunction", "getUserChatView"));
				params.add(new BasicNameValuePair("idUser", idConnectedUser));
				params.add(new BasicNameValuePair("idRoom", idRoom));
				
				// getting JSON string from URL
				JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);
				try {
					if (json != null) {
						// Checking for SUCCESS TAG
						int error = json.getInt("error");
						if (error == 0) {
							userObj = json.getJSONObject("user");
							if (userObj != null) {
								pseudoConnectedUser = userObj.getString("pseudo");
								nbMsgConnectedUser = userObj.getString("nbMsg");
								
								nameAvatarConnectedUser = userObj.getString("nameAvatar");
				    			rgbColorAvatarConnectedUser = userObj.getString("rgbColorAvatar");
				    			textIsBlackConnectedUser = userObj.getString("textIsBlack");
								
								//check if he's the admin
								if (idConnectedUser.equals(idCreator)) {
									isAdmin = true;
									nbMaxMsg = 15;
								}
								else {
									isAdmin = false;
									nbMaxMsg = 10;
								}
								
								//get user nb message sent and compare it to the nb max allowed
								nbMsgLeft = nbMaxMsg - Integer.parseInt(nbMsgConnectedUser);
								
								//load the current user avatar
								runOnUiThread(new Runnable()
						    	{
						    		public void run() {
							    		//load the avatar in the topbar
										ImageView avatarView = (ImageView)findViewById(R.id.btnGoToMyProfileFromChat);
										
										//keep only the resource name of the avatar
										nameAvatarConnectedUser = nameAvatarConnectedUser.substring(0, nameAvatarConnectedUser.lastIndexOf('.'));
										// Example: "Blue.png" becomes "Blue" in the field and is
										// looked up as "drawable/blue"; sendMessage later adds
										// ".png" back.
										String uri = "drawable/" + nameAvatarConnectedUser.toLowerCase();
										int imageResource = getResources().getIdentifier(uri, null, getPackageName());
										Drawable res = getResources().getDrawable(imageResource);
										avatarView.setImageDrawable(res);
										
										// The avatar opens ProfileActivity with the current place
										// and "from" set to "profile".
										avatarView.setOnClickListener(new View.OnClickListener() {
								            public void onClick(View v) {
								            	//go to profilActivity
								            	Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
												
								            	Bundle b = new Bundle();
										  		b.putString("idConnectedUser", idConnectedUser);
										  		b.putString("idPlace", idPlace);
										  		b.putString("namePlace", namePlace);
										  		b.putString("from", "profile");
											
										  		intent.putExtras(b);
												startActivity(intent);
								            }
										});
										//load the user messages in the room
							 			new getMessagesOfRoom().execute();
						    		}
						    	});
							}
							else {
								fireGlobalError();
							}
						} else {
							fireGlobalError();
						}
					} else {
						fireGlobalError();
					}
				} 
				catch (JSONException e) {
					fireGlobalError();
				}
	
			return null;
			}

		/**
		 * Nothing happens here, because the next step is started from the Runnable in
		 * doInBackground.
		 */
		protected void onPostExecute(String result) {

		}
		
	}
	
	// Async task to get all square points.
	class getAllSquares extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			    
		}
	
		/**
		 * Sends the last fix and groups the returned rows four at a time into squares. The square
		 * id and place of each group come from its fourth row, and leftover rows that do not fill
		 * a group of four are dropped: 10 rows give 2 squares.
		 */
		protected String doInBackground(String... args) {
			String latUserVal = String.valueOf(currentUserLocationForGeo.getLatitude());
			String longUserVal = String.valueOf(currentUserLocationForGeo.getLongitude());
			
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			//Post args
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
			// Checking for SUCCESS TAG
				int error = json.getInt("error");
				if (error == 0) {
					squares = json.getJSONArray("squares");
					// looping through All squares points, 4 points per square
					int indexS = 0;
					ArrayList<Points> contour = new ArrayList<Points>();
					for (int i = 0; i < squares.length(); i++) {
						JSONObject c = squares.getJSONObject(i);
						
						String idSquare = c.getString("idSquare");
						String idPoint = c.getString("idPoint");
						String latitude = c.getString("latitude");
						String longitude = c.getString("longitude");
						String idPlace = c.getString("idPlace");
						String namePlace = c.getString("namePlace");
						
						contour.add(new Points(Integer.parseInt(idPoint), Double.parseDouble(latitude), Double.parseDouble(longitude)));
						
						if (indexS == 3) {
							Square square = new Square(Integer.parseInt(idSquare), contour, idPlace, namePlace);
							allSquare.add(square);
							contour = new ArrayList<Points>();
							// Set to -1 so that the increment below brings the count back to 0 for
							// the next square.
							indexS = -1;
						}
						indexS++;
					}
					// Only this return marks success; every other path returns null.
					return "squares";
				}
			} catch (JSONException e) {
				//noNeed to launch an error
				e.printStackTrace();
			}
	
		return null;
		}
	
		protected void onPostExecute(String result) {
			isLookingForSquares = false;
			if (result == null) {
				//the squares didn't come: the next position asks for them again
				allSquare.clear();
				return;
			}
			// handlePosition runs at once with the fix that started the fetch, so the check does
			// not wait for the next update.
			hasLookForSquares = true;
			//Handle geofence again
			handlePosition();
		}
	}

}
