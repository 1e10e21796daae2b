package com.talronia.textenApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity implements LocationListener {

	//parameters for the distant PHP server
	private static String texten_middleware = "https://app-server.example/middleware.php";

	//info of the connected user
	String idConnectedUser;
	String idPlace;
	String namePlace;
	String from;

	//user input fields 
	EditText inputMail;
	EditText inputNickname;
	EditText inputBirthday;
	
	//points of the square
	JSONArray squares = null;
	ArrayList<Square> allSquare = new ArrayList<Square>();


	//JSON parser
	JSONParser jsonParser = new JSONParser();
	JSONObject user = null;
	JSONArray avatars = null;

	//flag to see if the square has already been look for
	boolean hasLookForSquares = false;
	boolean isLookingForSquares = false;

	//accuracy
	private double longitude;
	private double latitude;
	private double altitude;
	private float accuracy;

	//location for geoloc detection when coming home
	Location currentUserLocationForGeo = null;
	
	//sex
	String currentSex;
	
	//error input fields
	RelativeLayout lineMail;
	RelativeLayout lineNickname;
	RelativeLayout lineBirthday;
	
	//error input fields exlamation point
	TextView exclamationMail;
	TextView exclamationNickname;
	TextView exclamationBirthday;
	
	//loadingView
	RelativeLayout loadingView;

	//GPS manager
	private LocationManager lm;
	
	//context
	Context currentContext;
	
	//avatar list
	ArrayList<String> avatarList;
	
	//avatar id selected
	TextView txtIdAvatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		//get data from intent
		Bundle b = getIntent().getExtras();
		idConnectedUser = b.getString("idConnectedUser");
		idPlace = b.getString("idPlace");
		namePlace = b.getString("namePlace");
		from = b.getString("from");
		
		//context
		currentContext = this; 
		
		//loading view
		loadingView = (RelativeLayout) findViewById(R.id.loadingView);
		
		//fields
		inputMail = (EditText)findViewById(R.id.inputMail);
		inputNickname = (EditText)findViewById(R.id.inputNickname);
		inputBirthday = (EditText)findViewById(R.id.inputBirthday);
		
		//underline color
		lineMail = (RelativeLayout)findViewById(R.id.lineInputMail);
		lineNickname = (RelativeLayout)findViewById(R.id.lineInputNickname);
		lineBirthday = (RelativeLayout)findViewById(R.id.lineInputBirthday);
		
		//exclamation fields
		exclamationMail = (TextView)findViewById(R.id.exclamationErrorMail);
		exclamationNickname = (TextView)findViewById(R.id.exclamationErrorNickname);
		exclamationBirthday = (TextView)findViewById(R.id.exclamationErrorBirthday);
		
		//their id avatar
		txtIdAvatar = (TextView)findViewById(R.id.txtIdAvatar);

		//all fonts
		Typeface customFont = Typeface.createFromAsset(getApplicationContext().getAssets(),"fonts/Panton-Regular.otf");
		Typeface customBoldFont = Typeface.createFromAsset(getApplicationContext().getAssets(),"fonts/Panton-Bold.otf");

		//font of the fields
		inputMail.setTypeface(customBoldFont);
		inputNickname.setTypeface(customBoldFont);
		inputBirthday.setTypeface(customBoldFont);
		
		//set underline color grey (because not on "red" error)
		lineMail.setBackgroundResource(R.color.greyLineHeader);
		lineNickname.setBackgroundResource(R.color.greyLineHeader);
		lineBirthday.setBackgroundResource(R.color.greyLineHeader);
		
		//every exclamation set to invisible because no error is triggered
		exclamationMail.setVisibility(View.INVISIBLE);
		exclamationNickname.setVisibility(View.INVISIBLE);
		exclamationBirthday.setVisibility(View.INVISIBLE);

		//default sex male
		currentSex = "male";

		//back button to come back
		RelativeLayout backButton = (RelativeLayout)findViewById(R.id.fakeBackButton);
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){

				//go back according to the previous view
				if(from.equals("home")){
					Intent intent = new Intent(ProfileActivity.this,LobbiesActivity.class);
					Bundle b = new Bundle();
					b.putString("idConnectedUser", idConnectedUser);
					b.putString("idPlace", idPlace);
					b.putString("namePlace", namePlace);
					intent.putExtras(b);
					startActivity(intent);
				}else{
					finish();
				}	

			}
		});

		//sex buttons
		final Button btnSexMale = (Button)findViewById(R.id.btnSexMale);
		final Button btnSexFemale = (Button)findViewById(R.id.btnSexFemale);
		Button btnDeconnect = (Button) findViewById(R.id.btnDeconnect);

		//set font
		btnDeconnect.setTypeface(customBoldFont);
		btnSexMale.setTypeface(customFont);
		btnSexFemale.setTypeface(customFont);

		btnSexMale.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				if(currentSex == "female"){
					currentSex = "male";
					//change the UI
					btnSexFemale.setBackgroundResource(R.drawable.shape_select_right_empty);
					btnSexMale.setBackgroundResource(R.drawable.shape_select_left_full);
					btnSexMale.setTextColor(getResources().getColor(R.color.white));
					btnSexFemale.setTextColor(getResources().getColor(R.color.blueTexten));

				}
			}
		});

		btnSexFemale.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				if(currentSex == "male"){
					currentSex = "female";
					//change the UI
					btnSexFemale.setBackgroundResource(R.drawable.shape_select_right_full);
					btnSexMale.setBackgroundResource(R.drawable.shape_select_left_empty);
					btnSexFemale.setTextColor(getResources().getColor(R.color.white));
					btnSexMale.setTextColor(getResources().getColor(R.color.blueTexten));

				}
			}
		});

		//big button to hide the avatar panel
		Button btnHidePickAvatarPanel = (Button) findViewById(R.id.btnHidePickAvatarPanel);
		
		//listener to chose an avatar
		ImageView imgAvatarProfile = (ImageView) findViewById(R.id.imgAvatarProfile);
		imgAvatarProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//scroll to top
				ScrollView s =  (ScrollView)findViewById(R.id.scrollProfile);
				s.fullScroll(ScrollView.FOCUS_UP);
				RelativeLayout viewAvatar =  (RelativeLayout)findViewById(R.id.viewAvatar);
				View content = findViewById(R.id.scrollProfile);
				Bitmap image = BlurBuilder.blur( content );
				viewAvatar.setBackgroundDrawable(new BitmapDrawable(getResources(), image));
				//show the avatar panel
				Animation appearAnim = AnimationUtils.loadAnimation(currentContext,R.anim.appear);
				RelativeLayout viewAvatarContainer = (RelativeLayout)findViewById(R.id.viewAvatarContainer);
				viewAvatarContainer.startAnimation(appearAnim);
				viewAvatarContainer.setVisibility(View.VISIBLE);
			}
		});

		btnHidePickAvatarPanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//hide the avatar panel
				Animation disappearAnim = AnimationUtils.loadAnimation(currentContext,R.anim.disappear);
				RelativeLayout viewAvatarContainer = (RelativeLayout)findViewById(R.id.viewAvatarContainer);
				viewAvatarContainer.setVisibility(View.INVISIBLE);
				viewAvatarContainer.startAnimation(disappearAnim);
			}
		});

		//deconnect listener
		btnDeconnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String FILENAME = "configUser.xml";
				String id = "";
				try {
					//delete the session of the user
					new removeUserHallSession().execute();
					FileOutputStream fos = openFileOutput(FILENAME,Context.MODE_PRIVATE);
					fos.write(id.getBytes());
					fos.close();
					//go back to the home view
					Intent intent = new Intent(ProfileActivity.this,HomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}
		});


		//validate modification listener 
		TextView btnValidate = (TextView)findViewById(R.id.btnValidate);
		btnValidate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 new updateUser().execute();
			}
		});

		//launch the data recovery for the user
		new getUserFullView().execute();
		
		//data recovery for the possible avatars
		new getAllAvatars().execute();
		
	}


	void fireGpsError(){

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String status = getResources().getString(R.string.lblNoLocalisation); 
				Toast toast = Toast.makeText(ProfileActivity.this.currentContext, status, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});

	}

	//email check function
	public final static boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	//nickname check function: the chat uses these characters and words as separators and system names
	public static boolean isValidNickname(String nicnameVal) {
		return !(nicnameVal.length() == 0 || nicnameVal.contains("'") || nicnameVal.contains("#/#") || nicnameVal.contains("§") || nicnameVal.equals("system") || nicnameVal.equals("systemdatehandler") || nicnameVal.equals("systemmsghandler"));
	}

	//level icon of a level label
	public static String getLevelIconUri(String labelLevel) {
		String uriLevel;
		
		if(labelLevel.equals("Farmer")){
			uriLevel = "drawable/icon_farmer";
		}else if(labelLevel.equals("Cowboy")){
			uriLevel = "drawable/icon_cowboy";
		}else if(labelLevel.equals("Sheriff")){
			uriLevel = "drawable/icon_sherrif";
		}else if(labelLevel.equals("Governor")){
			uriLevel = "drawable/icon_governor";
		}else{							
			uriLevel = "drawable/icon_legend";
		}
		return uriLevel;
	}

	//resume the app
	public void onResume(){
		super.onResume();		
		//location manager
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0 , 0 , this);
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0 , 0 , this);
		}else{
			fireGpsError();
		}
	}

	//pause 
	@Override
	protected void onPause() {
		super.onPause();
		//stop the listen of the GPS coordinates
		lm.removeUpdates(this);
	}


	//GPS related method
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
		//nothing
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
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
		//get coordinates from the GPS
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
		accuracy = location.getAccuracy();
		currentUserLocationForGeo = location;

		//if the squares has not been charged
		if(!hasLookForSquares && !isLookingForSquares && accuracy < 50){
			//get the squares coordinates
			isLookingForSquares = true;
			new getAllSquares().execute();
		}

		//handle the position
		this.handlePosition();

	}

	public void handlePosition(){
		if(hasLookForSquares && accuracy < 50){
			//handle geolocalisation in order to show the good place according to the user location
			String[] isAvailableArray = this.isAvailablePlace(currentUserLocationForGeo, true).split("§");
			String isValid = isAvailableArray[0];
			String idPlace = isAvailableArray[1];
			String namePlace = isAvailableArray[2];

			if(isValid.equals("false")){
				lm.removeUpdates(this);
				new removeUserHallSession().execute();
				Intent intent = new Intent(ProfileActivity.this,NoLobbiesActivity.class);
				//clear the layout
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				Bundle b = new Bundle();
				b.putString("idConnectedUser", idConnectedUser);
				b.putString("latUser", String.valueOf(currentUserLocationForGeo.getLatitude()));
				b.putString("longUser", String.valueOf(currentUserLocationForGeo.getLongitude()));
				intent.putExtras(b);
				startActivity(intent);
			}else{
				//manage the case when the user is in another square, we go to the related lobby
				if(!this.namePlace.equals(namePlace)){
					lm.removeUpdates(this);				
					this.idPlace = idPlace;

					new removeUserHallSessionAndAddNewOne().execute();
					Intent intent = new Intent(ProfileActivity.this,LobbiesActivity.class);
					//clear the layout
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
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
	}

	public String isAvailablePlace(Location location,boolean gps){
		String inGoodLocation = "false";

		Double long_val;
		Double lat_val;

		long_val = location.getLongitude();
		lat_val = location.getLatitude();

		ArrayList<Boolean> isInSquares = new ArrayList<Boolean>();
		int indexSquare = 0;
		int goodIndexSquare = -1;

		//test if the user is in one of the square
		for(Square cSquare : this.allSquare){
			Double lat_min = null;
			Double lat_max = null;
			Double long_min = null;
			Double long_max =null;

			//bounding box of the square points
			for(Points cPoint : cSquare.getPoints()){

				Double lat = cPoint.getLatitude();
				Double longi = cPoint.getLongitude();

				if(lat_min == null || lat_min > lat){
					lat_min = lat;
				}

				if(lat_max == null || lat_max < lat){
					lat_max = lat;
				}

				if(long_min == null || long_min > longi){
					long_min = longi;
				}

				if(long_max == null || long_max < longi){
					long_max = longi;
				}
			}

			//widen the bounding box a bit
			double approx = 0.0002;
			lat_min = lat_min-approx;
			lat_max = lat_max+approx;
			long_min = long_min-approx;
			long_max = long_max+approx;

			if(lat_val >= lat_min && lat_val <= lat_max && long_val >= long_min && long_val <= long_max ){
				goodIndexSquare = indexSquare;
				isInSquares.add(true);
			}

			indexSquare++;
		}

		for(Boolean isIn : isInSquares){
			if(isIn){
				//if is in square
				inGoodLocation = "true";
			}
		}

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
		getMenuInflater().inflate(R.menu.menu_profile, menu);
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

	void fireGlobalError(){

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String status = getResources().getString(R.string.errorAppGlobal); 
				Toast toast = Toast.makeText(ProfileActivity.this.currentContext, status, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	public static boolean isDateValid(String dateToValidate){

		boolean isValid = false;

		try {
			//set the format to use as a constructor argument
			DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			//set false to date validation
			sdf.setLenient(false);

			//parse the inDate parameter
			sdf.parse(dateToValidate);
			isValid = true;
		} catch (ParseException e) {
			isValid = false;
		}

		return isValid;
	}

	/*
	Classes
	===============================================================================================
	 */

	//to do when the user come into a new square (remove ID + add new ID)
	class removeUserHallSessionAndAddNewOne extends AsyncTask<String, String, String> {

		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("target", "user"));
			params.add(new BasicNameValuePair("strFunction", "removeUserHallSessionAndAddNewOne")); 
			params.add(new BasicNameValuePair("idUser", idConnectedUser)); 
			params.add(new BasicNameValuePair("idHall", idPlace)); 


			//making a request to url
			jsonParser.makeHttpRequest(texten_middleware , "POST", params);	

			return null;
		}


	}

	//get when the user has left its square
	class removeUserHallSession extends AsyncTask<String, String, String> {

		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("target", "user"));
			params.add(new BasicNameValuePair("strFunction", "removeUserHallSession")); 
			params.add(new BasicNameValuePair("idUser", idConnectedUser)); 


			//making a request to url
			jsonParser.makeHttpRequest(texten_middleware , "POST", params);	

			return null;
		}


	}
	
	//update the user id
	class updateUser extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute(){
			//loadingView
			loadingView.setVisibility(View.VISIBLE);
		}

		protected String doInBackground(String... args) {
			String mailVal = inputMail.getText().toString();
			String nicnameVal = inputNickname.getText().toString();
			String birthdayVal = inputBirthday.getText().toString();
			
			//reset all of the error fields to grey by default
			runOnUiThread(new Runnable() {
				public void run() {	
					lineMail.setBackgroundResource(R.color.greyLineHeader);
					lineNickname.setBackgroundResource(R.color.greyLineHeader);
					lineBirthday.setBackgroundResource(R.color.greyLineHeader);
					exclamationMail.setVisibility(View.INVISIBLE);
					exclamationNickname.setVisibility(View.INVISIBLE);
					exclamationBirthday.setVisibility(View.INVISIBLE);
				}
			});
			
			//check if the fields are valid
			Boolean validData = true;
			//email
			if(mailVal.length() == 0 || !isValidEmail(mailVal)){
				validData = false;
				
				//set red trait for error !
				runOnUiThread(new Runnable() {
					public void run() {	
						lineMail.setBackgroundResource(R.color.red);
						exclamationMail.setVisibility(View.VISIBLE);
					}
				});
			}
			//nickname
			if(!isValidNickname(nicnameVal)){
				validData = false;
				
				//set red trait for error !
				runOnUiThread(new Runnable() {
					public void run() {	
						lineNickname.setBackgroundResource(R.color.red);
						exclamationNickname.setVisibility(View.VISIBLE);
					}
				});
			}

			//date of birthday
			if(birthdayVal.length() > 0){
				if(!isDateValid(birthdayVal)){
					validData = false;
					//set red trait for error !
					runOnUiThread(new Runnable() {
						public void run() {	
							String txtDateFormatError = getResources().getString(R.string.dateFormatError); 
							Toast toast = Toast.makeText(ProfileActivity.this.currentContext, txtDateFormatError, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							lineBirthday.setBackgroundResource(R.color.red);
							exclamationBirthday.setVisibility(View.VISIBLE);
						}
					});

				}else{
					//get format yyyy-mm-dd for the database
					String dateItems[] = birthdayVal.split("/");
					birthdayVal = dateItems[2]+"-"+dateItems[1]+"-"+dateItems[0];
				}
			}else{
				birthdayVal = "null";
			}
			
			//sex
			String sexVal = "1";
			if(currentSex == "female"){
				sexVal = "0";
			}
				
			//if data are valid
			if(validData){
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("target", "user"));
				params.add(new BasicNameValuePair("strFunction", "updateFullUser")); 
				params.add(new BasicNameValuePair("sex", sexVal)); 
				params.add(new BasicNameValuePair("mail", mailVal));
				params.add(new BasicNameValuePair("pseudo", nicnameVal));
				params.add(new BasicNameValuePair("idLanguage", "1"));
				params.add(new BasicNameValuePair("idUser", idConnectedUser));
				params.add(new BasicNameValuePair("birthday", birthdayVal));
				params.add(new BasicNameValuePair("idAvatar", txtIdAvatar.getText().toString()));

				//making a request to url
				JSONObject json  = jsonParser.makeHttpRequest(texten_middleware , "POST", params);
				int error;
				int alreadyExist;
				if(json != null) {
					try {
						error = json.getInt("error");
						alreadyExist = json.getInt("alreadyExist");
						if(error == 0){
							if(alreadyExist == 0){
								//update is good
								runOnUiThread(new Runnable() {
									public void run() {	
										String successTxt = getResources().getString(R.string.successLabel); 
										Toast toast = Toast.makeText(ProfileActivity.this.currentContext, successTxt, Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
									}
								});
							}else{
								//field "already exist"
								runOnUiThread(new Runnable() {
									public void run() {	
										String txtAlreadyUse = getResources().getString(R.string.errorIdAlreadyUse); 
										Toast toast = Toast.makeText(ProfileActivity.this.currentContext, txtAlreadyUse, Toast.LENGTH_LONG);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
									}
								});
							}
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

			return null;
		}

		/**
		 * After completing background task
		 * **/
		protected void onPostExecute(String result) {
			//remove the loading
			loadingView.setVisibility(View.INVISIBLE);
		}

	}


	//recover all of the avatars
	class getAllAvatars extends AsyncTask<String, String, String> {

		protected String doInBackground(String... args) {
			
			avatarList = new ArrayList<String>();

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("target", "user"));
			params.add(new BasicNameValuePair("strFunction", "getAllAvatars")); 

			//making a request to url
			JSONObject json  = jsonParser.makeHttpRequest(texten_middleware , "POST", params);
			if(json == null){
				fireGlobalError();
				return null;
			}

			try {
				int success = json.getInt("success");
				if(success == 1){
					
					//recover the avatars array
					avatars = json.getJSONArray("avatars");

					String idsAvatar = "";
					String namesAvatar = "";
					
					//for each avatar, we add its id, its name, then set it in the listview
					int ind = 0;
					int indLine = 0;
					int nbEltPerLine = 4;
					int nbLine = (int)Math.ceil(avatars.length()/nbEltPerLine);
					
					for(int i = 0; i < avatars.length(); i++){
						
						JSONObject c = avatars.getJSONObject(i);

						//recover the avatar values
						String idAvatar = c.getString("id"); 
						String nameAvatar = c.getString("nameAvatar"); 
					
						if(ind == 0){
							idsAvatar = idAvatar;
							namesAvatar = nameAvatar;
						}else{
							idsAvatar += "#/#"+idAvatar;
							namesAvatar += "#/#"+nameAvatar;
						}
					
						ind++;

						if(ind == nbEltPerLine){
							indLine++;	
							//put the data for the line
							avatarList.add(idsAvatar+"§"+namesAvatar);
							idsAvatar = "";
							namesAvatar = "";
							ind = 0;
						}

					}
					
					if(idsAvatar.length() > 0){
						avatarList.add(idsAvatar+"§"+namesAvatar);
					}
				}else{
					fireGlobalError();
				}
			} catch (JSONException e) {
				fireGlobalError();
			}

			return null;
		}

		/**
		 * After completing background task
		 * **/
		protected void onPostExecute(String result) {
			ListView avatarListView = (ListView) findViewById(R.id.avatarListView);
			RelativeLayout viewAvatarContainer = (RelativeLayout)findViewById(R.id.viewAvatarContainer);
			ImageView imgAvatarProfile = (ImageView)findViewById(R.id.imgAvatarProfile);
		    AvatarListAdapter adapter = new AvatarListAdapter(getApplicationContext(), avatarList,imgAvatarProfile,viewAvatarContainer,txtIdAvatar);
		    avatarListView.setAdapter(adapter);
		}

	}

	//function to get the data of the user
	class getUserFullView extends AsyncTask<String, String, String> {

		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("target", "user"));
			params.add(new BasicNameValuePair("strFunction", "getUserFullView")); 
			params.add(new BasicNameValuePair("idUser", idConnectedUser)); 

			//making a request to url
			JSONObject json  = jsonParser.makeHttpRequest(texten_middleware , "POST", params);
			int error;
			if(json != null){
				try {
					error = json.getInt("error");
					if(error == 0){

						//get all data
						user = json.getJSONObject("user");

						//if the user has been found
						if (user != null) {

							//store each user information into its variables
							final String pseudo = user.getString("pseudo"); 
							final String mail = user.getString("mail"); 
							final String male = user.getString("male"); 
							final String scoreUserStr = user.getString("scoreUser"); 
							final int scoreUser = user.getInt("scoreUser"); 
							final String labelLevel = user.getString("labelLevel"); 
							final String dateBirthday = user.getString("birthday"); 
							int expectedScore = user.getInt("expectedScore"); 
							final int expectedScoreNext = user.getInt("expectedScoreNext"); 
							final String nameAvatar = user.getString("nameAvatar"); 
							final String idAvatar = user.getString("idAvatar"); 

							//it's time to draw the view
							runOnUiThread(new Runnable() {
								public void run() {	

									//set the first part of the user text_id
									txtIdAvatar.setText(idAvatar);
									
									//handle the avatar
									ImageView avatarView = (ImageView)findViewById(R.id.imgAvatarProfile);
									String nameFile = nameAvatar.substring(0,nameAvatar.lastIndexOf('.')).toLowerCase();
									String uri = "drawable/"+nameFile;

									int imageResource = getResources().getIdentifier(uri, null, getPackageName());
									Drawable res = getResources().getDrawable(imageResource);
									avatarView.setImageDrawable(res);

									//fields
									final EditText inputMail = (EditText)findViewById(R.id.inputMail);
									final EditText inputNickname = (EditText)findViewById(R.id.inputNickname);
									final EditText inputBirthday = (EditText)findViewById(R.id.inputBirthday);
									final TextView lblLevel = (TextView)findViewById(R.id.lblLevel);
									TextView lblNextLevel = (TextView)findViewById(R.id.lblNextLevel);

									//set fields
									inputMail.setText(mail);
									inputNickname.setText(pseudo);
									
									//scores gestion
									String levelInfo = labelLevel+" ("+scoreUserStr+" pts)";
									lblLevel.setText(levelInfo);
									
									int nextLeftPts = expectedScoreNext-scoreUser;
									
									String nextLevelInfo = getResources().getString(R.string.nextLevelIn)+" "+String.valueOf(nextLeftPts)+" pts)";
									lblNextLevel.setText(nextLevelInfo);
									
									//sex
									if(male.equals("1")){
										currentSex = "male";
									}else{
										currentSex = "female";
										Button btnSexMale = (Button)findViewById(R.id.btnSexMale);
										Button btnSexFemale = (Button)findViewById(R.id.btnSexFemale);
										btnSexFemale.setBackgroundResource(R.drawable.shape_select_right_full);
										btnSexMale.setBackgroundResource(R.drawable.shape_select_left_empty);
										btnSexFemale.setTextColor(getResources().getColor(R.color.white));
										btnSexMale.setTextColor(getResources().getColor(R.color.blueTexten));
									}
									
									//level gestion
									String uriLevel = getLevelIconUri(labelLevel);

									//handle the level icon
									ImageView levelImageView = (ImageView)findViewById(R.id.imgLevelProfile);
										
									int imageResourceLevel = getResources().getIdentifier(uriLevel, null, getPackageName());
									Drawable resLevel = getResources().getDrawable(imageResourceLevel);
									levelImageView.setImageDrawable(resLevel);

									//handle the birthday
									if(dateBirthday != null && !dateBirthday.equals("null") && !dateBirthday.equals("")){
										String dateItem[] = dateBirthday.split("-"); 
										String formatedDate = dateItem[2] + "/" + dateItem[1] + "/" + dateItem[0];
										inputBirthday.setText(formatedDate);
									}else{
										inputBirthday.setText("");
									}

								}
							});
						}
					}else{
						fireGlobalError();
					}
				} catch (JSONException e) {
					fireGlobalError();
				}
			}
			return null;
		}

		/**
		 * After completing background task
		 * **/
		protected void onPostExecute(String result) {
			//remove the loading
			loadingView.setVisibility(View.INVISIBLE);
		}

	}

	//function to been able to draw the squares
	class getAllSquares extends AsyncTask<String, String, String> {

		protected void onPreExecute() {
			super.onPreExecute();			

		}

		protected String doInBackground(String... args) {
			String latUserVal = String.valueOf(currentUserLocationForGeo.getLatitude());
			String longUserVal = String.valueOf(currentUserLocationForGeo.getLongitude());

			//required parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			int error;

			params.add(new BasicNameValuePair("target", "place"));
			params.add(new BasicNameValuePair("strFunction", "getAllSquaresInPerimeter")); 
			params.add(new BasicNameValuePair("latUser", latUserVal));
			params.add(new BasicNameValuePair("longUser", longUserVal));


			//making a request
			JSONObject json  = jsonParser.makeHttpRequest(texten_middleware , "POST", params);
			if(json == null){
				return null;
			}
			try {
				error = json.getInt("error");
				if(error == 0){

					// Getting Array of points
					squares = json.getJSONArray("squares");

					int indexS = 0;
					ArrayList<Points> contour = new ArrayList<Points>();

					//looping through all squares
					for(int i = 0; i < squares.length(); i++){
						JSONObject c = squares.getJSONObject(i);

						//store each square information into its variables
						String idSquare = c.getString("idSquare"); 
						String idPoint = c.getString("idPoint"); 
						String latitude = c.getString("latitude"); 
						String longitude = c.getString("longitude"); 
						String idPlace = c.getString("idPlace"); 
						String namePlace = c.getString("namePlace"); 


						//add content to the square
						contour.add(new Points(Integer.parseInt(idPoint),Double.parseDouble(latitude),Double.parseDouble(longitude)));

						//if its the 4th point, we can create a square
						if(indexS == 3){

							Square square = new Square (Integer.parseInt(idSquare),contour,idPlace,namePlace);
							allSquare.add(square);


							//reset the array for the next square
							contour = new ArrayList<Points>();
							indexS = -1;
						}

						indexS++;
					}
					return "squares";
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}


			return null;
		}

		/**
		 * After completing background task **
		 **/
		protected void onPostExecute(String result) {
			isLookingForSquares = false;
			if(result == null){
				//the squares didn't come: the next position asks for them again
				allSquare.clear();
				return;
			}
			hasLookForSquares = true;

			//handle the position
			handlePosition();

		}

	}



}
