package com.talronia.textenApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoLobbiesActivity extends Activity implements LocationListener {
    private static String texten_middleware = "https://api.example/middleware.php";
    // instance of the JSON parser
    JSONParser jParser = new JSONParser();
    String idConnectedUser;
    String latUser;
    String longUser;
    String idPlace;
    private LocationManager lm;
    private double latitude, longitude, altitude;
    private float accuracy;
    JSONArray squares = null;
    ArrayList<Square> allSquare = new ArrayList<Square>();
    boolean hasLookForSquares = false;
    boolean isLookingForSquares = false;
    Location currentUserLocationForGeo = null;
    Context currentContext;

    /** Method to display the error - No GPS Activated
     */
    void fireGpsError () {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_lobbies);

        // Get extras from the previous activity
        Bundle b = getIntent().getExtras();
        idConnectedUser = b.getString("idConnectedUser");
        latUser = b.getString("latUser");
        longUser = b.getString("longUser");

        // Current context
        currentContext = this;

        // Get all the elements of the view
        TextView lblHelloFull = (TextView) findViewById(R.id.lblHelloFull);
        TextView lblNoLobbiesMsg = (TextView) findViewById(R.id.lblNoLobbiesMsg);
        TextView lblNoLobbiesMsg2 = (TextView) findViewById(R.id.lblNoLobbiesMsg2);

        //Get the string to display in function of the current language
        String helloFull = getResources().getString(R.string.lbl_hello_full);
        String lbl_cannot_use = getResources().getString(R.string.lbl_cannot_use);
        String lbl_cannot_use2 = getResources().getString(R.string.lbl_cannot_use2);
        String lang = Locale.getDefault().getISO3Language();
        //Get the string to display in function of the current language
        if (lang.equals("fra")) {
            helloFull = helloFull.replace("Textener", "<font color=#1199ff><strong>Textener</strong></font>");
            lbl_cannot_use = lbl_cannot_use.replace("peux pas utiliser Texten", "<font color=#1199ff><u><strong>peux pas utiliser Texten</strong></u></font>");
            lbl_cannot_use2 = lbl_cannot_use2.replace("à l’intérieur de ton campus !", "<font color=#1199ff><u><strong>à l’intérieur de ton campus !</strong></u></font>");
        } else if (lang.equals("spa")) {
            helloFull = helloFull.replace("Textener", "<font color=#1199ff><strong>Textener</strong></font>");
            lbl_cannot_use = lbl_cannot_use.replace("no se puede usar Texten", "<font color=#1199ff><u><strong>no se puede usar Texten</strong></u></font>");
            lbl_cannot_use2 = lbl_cannot_use2.replace("en el campus !", "<font color=#1199ff><u><strong>en el campus !</strong></u></font>");
        } else {
            helloFull = helloFull.replace("Fellow Textener,", "<font color=#1199ff><strong>Fellow Textener,</strong></font>");
            lbl_cannot_use = lbl_cannot_use.replace("cannot use Texten", "<font color=#1199ff><u><strong>cannot use Texten</strong></u></font>");
            lbl_cannot_use2 = lbl_cannot_use2.replace("inside the campus !", "<font color=#1199ff><u><strong>inside the campus !</strong></u></font>");
        }

        //Set the string to the appropriates views
        lblHelloFull.setText(Html.fromHtml(helloFull));
        lblNoLobbiesMsg.setText(Html.fromHtml(lbl_cannot_use));
        lblNoLobbiesMsg2.setText(Html.fromHtml(lbl_cannot_use2));

        // Get all the elements from the top Bar
        CustomBoldTextView btnGoMap = (CustomBoldTextView) findViewById(R.id.btnGoMap);
        Button btnGoPropose = (Button) findViewById(R.id.btnGoPropose);

        btnGoMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Go to the map
                Intent intent = new Intent(NoLobbiesActivity.this, MapActivity.class);
                Bundle b = new Bundle();
                b.putString("idConnectedUser", idConnectedUser);
                b.putString("latUser", latUser);
                b.putString("longUser", longUser);
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        btnGoPropose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Go to the proposition of a new lobby
                Intent intent = new Intent(NoLobbiesActivity.this, ProposeLobbyActivity.class);
                Bundle b = new Bundle();
                b.putString("idConnectedUser", idConnectedUser);
                b.putString("latUser", latUser);
                b.putString("longUser", longUser);
                intent.putExtras(b);
                startActivity(intent);
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     * Resume the activity and activate a location listener
     */
    @Override
    public void onResume() {
        super.onResume();
        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }else{// not open GPS
            fireGpsError();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     * Pause the activity and remove the location manager updates
     */
    @Override
    protected void onPause() {
        super.onPause();
        lm.removeUpdates(this);
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
     * Method to fire the error message if the GPS is deactivated
     */
    @Override
    public void onProviderDisabled(String provider) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fireGpsError();
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
     * Method to do when the GPS is re-activated - actually nothing
     */
    @Override
    public void onProviderEnabled(String provider) {
        // Do nothing in this case
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
     * Method to manage the GPS status - actually nothing
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch (status) {
            case LocationProvider.AVAILABLE:
                //Do nothing
                break;
            case LocationProvider.OUT_OF_SERVICE:
                //Do nothing
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                //Do nothing
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onLocationChanged(android.location.Location)
     * Method called when the location is changed in order to get real time location and altitude
     */
    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        accuracy = location.getAccuracy();

        currentUserLocationForGeo = location;

        // In order to retrieve only one times the square around the lobbies
        if (! hasLookForSquares && ! isLookingForSquares && accuracy < 50) {
            isLookingForSquares = true;
            new getAllSquares().execute();
        }

        //Handle the location
        handlePosition();
    }

    /** Method called by the onLocationChanged to know position of the user
     */
    public void handlePosition() {
        // If the square are arrived and the accuracy precise enough
        if (hasLookForSquares && accuracy < 50) {
            // Is in a place ?
            String res = isAvailablePlace(currentUserLocationForGeo, true);

            String[] data = res.split("§");
            String isValid = data[0];
            String idPlace = data[1];
            String namePlace = data[2];

            if (isValid.equals("true")) {
                lm.removeUpdates(this);
                this.idPlace = idPlace;
                // It is in a place
                // Add in place session
                new addUserHallSession().execute();

                // lobbies
                Intent intent = new Intent(this, LobbiesActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // Put extras into the intent object to bundle data for the next activity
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

    /** Method called to know if the position of the user is in a specific Lobby
     * @param location Location of the user
     * @param gps Use GPS activation or not
     */
    public String isAvailablePlace(Location location, boolean gps) {
        String inGoodLocation = "false";
        Double long_val = location.getLongitude();
        Double lat_val = location.getLatitude();
        ArrayList<Boolean> isInSquares = new ArrayList<Boolean>();
        int indexSquare = 0;
        int goodIndexSquare = -1;
        for (Square cSquare : allSquare) {
            Double lat_max = null;
            Double long_max = null;
            Double lat_min = null;
            Double long_min = null;
            for (Points cPoint : cSquare.getPoints()) {
                Double lat_val_in = cPoint.getLatitude();
                Double long_val_in = cPoint.getLongitude();
                if (lat_min == null || lat_min > lat_val_in) {
                    lat_min = lat_val_in;
                }
                if (lat_max == null || lat_max < lat_val_in) {
                    lat_max = lat_val_in;
                }
                if (long_min == null || long_min > long_val_in) {
                    long_min = long_val_in;
                }
                if (long_max == null || long_max < long_val_in) {
                    long_max = long_val_in;
                }
            }
            // Margin added around the bounding box
            double approximity = 0.0002;
            lat_min = lat_min - approximity;
            lat_max = lat_max + approximity;
            long_min = long_min - approximity;
            long_max = long_max + approximity;
            if (lat_val >= lat_min && lat_val <= lat_max && long_val >= long_min && long_val <= long_max) {
                goodIndexSquare = indexSquare;
                isInSquares.add(true);
            }

            indexSquare++;
        }

        for (boolean isIn : isInSquares) {
            if (isIn) {
                inGoodLocation = "true";
            }
        }

        String idPlace = "null";
        String namePlace = "null";
        if (goodIndexSquare != -1) {
            idPlace = allSquare.get(goodIndexSquare).getIdPlace();
            namePlace = allSquare.get(goodIndexSquare).getNamePlace();
        }

        return inGoodLocation + "§" + idPlace + "§" + namePlace;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_no_lobbies, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Background Async Task to add the user to the hall session
     * */
    class addUserHallSession extends AsyncTask<String, String, String> {

        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("target", "user"));
            params.add(new BasicNameValuePair("strFunction", "addUserHallSession"));
            params.add(new BasicNameValuePair("idUser", idConnectedUser));
            params.add(new BasicNameValuePair("idHall", idPlace));

            jParser.makeHttpRequest(texten_middleware, "POST", params);

            return null;
        }
    }

    /*
     * Background Async Task to retrieve all squares
     * */
    class getAllSquares extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Get all the squares around the user from the server
         * */
        protected String doInBackground(String... args) {
            //Get current location to transfer to the server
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

            // Check the error flag
            try {
                int error = json.getInt("error");

                if (error == 0) {
                    String idSquare;
                    String idPoint;
                    String latitude;
                    String longitude;
                    String idPlace;
                    String namePlace;
                    // Squares found
                    squares = json.getJSONArray("squares");
                    // looping through squares, four points per square
                    int indexS = 0;
                    ArrayList<Points> contour = new ArrayList<>();
                    for (int i = 0; i < squares.length(); i++) {
                        JSONObject c = squares.getJSONObject(i);

                        idSquare = c.getString("idSquare");
                        idPoint = c.getString("idPoint");
                        latitude = c.getString("latitude");
                        longitude = c.getString("longitude");
                        idPlace = c.getString("idPlace");
                        namePlace = c.getString("namePlace");

                        // Points
                        Points cPoint = new Points(Integer.parseInt(idPoint), Double.parseDouble(latitude), Double.parseDouble(longitude));
                        contour.add(cPoint);

                        if (indexS == 3) {
                            Square cSquare = new Square(Integer.parseInt(idSquare), contour, idPlace, namePlace);
                            allSquare.add(cSquare);

                            contour = new ArrayList<>();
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

        protected void onPostExecute(String result) {
            isLookingForSquares = false;
            if (result == null) {
                // the squares didn't come: the next position asks for them again
                allSquare.clear();
                return;
            }
            hasLookForSquares = true;

            //Handle the location
            handlePosition();
        }
    }
}
