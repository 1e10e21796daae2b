/*
 * Turns each "§"-separated string in the list into a chat row view, and lets the user report a
 * message to the middleware server. getView splits the row's string, and its first field picks one
 * of four kinds of row: an empty placeholder, a date separator, a colored system notice, or a user
 * message. For a user message it looks back past system rows to find the previous sender, then
 * picks a full row (nickname and avatar) or a light row, placing the connected user's messages on
 * the right and everyone else's on the left. A long click on a message asks for confirmation,
 * stores the sender and text in fields, and starts reportAbuse, which reads those fields and posts
 * a server error back to the main thread as a toast.
 */
package com.talronia.textenApp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter pour la liste des messages
 *
 */
public class MessagesListAdapter extends ArrayAdapter<String> {
    String previousPseudo = "";
    private Context context;
    private ArrayList<String> values;
    private String idConnectedUser;
    private String idPlace;
    private String namePlace;
    private String pseudoConnectedUser;
    /**
     * Together with msgReportedUser, carries the reported sender and text from the confirmation
     * dialog to reportAbuse.doInBackground.
     */
    private String pseudoReportedUser;
    private String msgReportedUser;
    /**
     * Used as the AlertDialog's context in the long-click handler, where an activity context is
     * needed rather than the plain context.
     */
    private ChatActivity instance;
    private static String texten_middleware = "https://api.example/middleware.php";
    // instance of the JSON parser
    JSONParser jParser = new JSONParser();


    /*
     * Constructeur
     */
    public MessagesListAdapter(Context context, ArrayList<String> values, String idConnectedUser, String idPlace, String namePlace, String pseudoConnectedUser, ChatActivity instance) {
        // getView inflates its own layouts, so the layout passed here is not used by it.
        super(context, R.layout.rooms_item, values);
        this.context = context;
        this.values = values;
        this.idConnectedUser = idConnectedUser;
        this.idPlace = idPlace;
        this.namePlace = namePlace;
        this.pseudoConnectedUser = pseudoConnectedUser;
        this.instance = instance;
    }


    /*
     * Affiche un toast de message d'erreur global
     */
    void fireGlobalError () {
        String text = context.getResources().getString(R.string.errorAppGlobal);
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Surcharge de la méthode getView
     *
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi;
        vi = LayoutInflater.from(getContext());
        View v;
        // Field layout of a user message: 0 pseudo, 2 text, 4 black-text flag, 5 color, 6 avatar
        // file, 7 full-display flag; field 3 is never read. Example:
        // "bob§x§hi§x§1§17;153;255§Cat.png§true".
        String[] data = values.get(position).split("§");
        String pseudo = data[0];

        if (pseudo.equals("system")) {
            // convertView is ignored, so every call inflates a new view with no parent.
            v = vi.inflate(R.layout.messages_empty, null);
        } else if (pseudo.equals("systemdatehandler")) {
            String date = data[1];
            v = vi.inflate(R.layout.messages_date, null);
            CustomBoldTextView txtDateValue = (CustomBoldTextView) v.findViewById(R.id.txtDateValue);
            txtDateValue.setText(date);
        } else if (pseudo.equals("systemmsghandler")) {
            String type = data[1];
            v = vi.inflate(R.layout.messages_item_system, null);
            CustomBoldTextView contentMessage = (CustomBoldTextView) v.findViewById(R.id.contentMessage);
            ImageView imgAvatar = (ImageView) v.findViewById(R.id.imgAvatar);
            RelativeLayout viewMsg = (RelativeLayout) v.findViewById(R.id.viewMsg);

            // An unknown type keeps the layout's default text, avatar and background.
            if (type.equals("noOne")) {
                contentMessage.setText(this.context.getResources().getString(R.string.beginChatMsg));
                String uri = "drawable/" + "blue2";
                // The drawable is looked up by name within the app package, so a resource named
                // blue2 has to exist.
                int imageResource = this.context.getResources().getIdentifier(uri, null, this.context.getPackageName());
                Drawable res = this.context.getResources().getDrawable(imageResource);
                imgAvatar.setImageDrawable(res);
                // mutate() gives this row its own copy of the background, so setting its color
                // does not change other rows that share the same drawable.
                GradientDrawable bgShape = (GradientDrawable)viewMsg.getBackground().mutate();
                bgShape.setColor(Color.rgb(17, 153, 255));

            } else if (type.equals("allUsed")) {
                contentMessage.setText(this.context.getResources().getString(R.string.zeroLeftChatMsg));
                String uri = "drawable/" + "red2";
                int imageResource = this.context.getResources().getIdentifier(uri, null, this.context.getPackageName());
                Drawable res = this.context.getResources().getDrawable(imageResource);
                imgAvatar.setImageDrawable(res);
                GradientDrawable bgShape = (GradientDrawable)viewMsg.getBackground().mutate();
                bgShape.setColor(Color.rgb(208, 2, 27));

            } else if (type.equals("threeLeft")) {
                contentMessage.setText(this.context.getResources().getString(R.string.threeLeftChatMsg));
                String uri = "drawable/" + "orange2";
                int imageResource = this.context.getResources().getIdentifier(uri, null, this.context.getPackageName());
                Drawable res = this.context.getResources().getDrawable(imageResource);
                imgAvatar.setImageDrawable(res);
                GradientDrawable bgShape = (GradientDrawable)viewMsg.getBackground().mutate();
                bgShape.setColor(Color.rgb(243, 165, 54));
            }

        } else {
            // A user message needs at least eight fields, or indexing throws.
            String message = data[2];
            String textIsBlack = data[4];
            String color = data[5];
            String avatar = data[6];
            String fullDisplay = data[7];

            // Find the pseudo of the previous non-system message
            String lastPseudo = "";
            Boolean found = false;
            int ind = 1;
            // Stops at the first non-system row or at the top of the list. Example: at position 5,
            // rows 4 and 3 are date or system rows and row 2 is "alice", so lastPseudo becomes
            // "alice". If only system rows lie above, lastPseudo stays "".
            while (! found && position - ind >= 0) {
                lastPseudo = values.get(position-ind).split("§")[0];
                if (lastPseudo.equals("systemdatehandler") || lastPseudo.equals("systemmsghandler") || lastPseudo.equals("system")) {
                    lastPseudo = "";
                    ind++;
                } else {
                    found = true;
                }
            }

            // Whatever flag arrives, the result is full display exactly when the sender differs
            // from the previous sender. Example: "true" with the same sender becomes "false", and
            // "false" with a new sender becomes "true".
            if (fullDisplay.equals("true")) {
                if (lastPseudo.equals(pseudo)) {
                    fullDisplay = "false";
                }
            } else {
                if (lastPseudo.equals(pseudo) == false) {
                    fullDisplay = "true";
                }
            }

            // Messages from the connected user go on the right and never get an avatar click
            // listener.
            if (pseudo.equals(pseudoConnectedUser)) {
                if (fullDisplay.equals("true")) {
                    v = vi.inflate(R.layout.messages_item_right, null);
                    CustomTextView lblUserNickname = (CustomTextView) v.findViewById(R.id.lblUserNickname);
                    lblUserNickname.setText(pseudo);
                    ImageView avatarView = (ImageView) v.findViewById(R.id.imgAvatar);
                    // Drops the extension and lowercases the name to match a drawable name, e.g.
                    // "Cat.PNG" becomes "cat". The name must contain a '.', because lastIndexOf
                    // returns -1 otherwise and substring throws.
                    avatar = avatar.substring(0, avatar.lastIndexOf('.')).toLowerCase();
                    String uri = "drawable/" + avatar;
                    int imageResource = this.context.getResources().getIdentifier(uri, null, this.context.getPackageName());
                    Drawable res = this.context.getResources().getDrawable(imageResource);
                    avatarView.setImageDrawable(res);
                } else {
                    v = vi.inflate(R.layout.messages_item_right_light, null);
                }
            } else {
                if (fullDisplay.equals("true")) {
                    v = vi.inflate(R.layout.messages_item_left, null);
                    CustomTextView lblUserNickname = (CustomTextView) v.findViewById(R.id.lblUserNickname);
                    lblUserNickname.setText(pseudo);
                    ImageView avatarView = (ImageView) v.findViewById(R.id.imgAvatar);
                    avatar = avatar.substring(0, avatar.lastIndexOf('.')).toLowerCase();
                    String uri = "drawable/" + avatar;
                    int imageResource = this.context.getResources().getIdentifier(uri, null, this.context.getPackageName());
                    Drawable res = this.context.getResources().getDrawable(imageResource);
                    avatarView.setImageDrawable(res);

                    // Only full rows from other users open that user's profile.
                    avatarView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Go to the consultation part : consult profile of the user by scheme
                            Intent intent = new Intent(context, ConsultProfileActivity.class);
                            Bundle b = new Bundle();
                            b.putString("idConnectedUser", idConnectedUser);
                            b.putString("idPlace", idPlace);
                            b.putString("namePlace", namePlace);
                            b.putString("pseudoConsultedUser", pseudo);
                            intent.putExtras(b);
                            // NEW_TASK is required because the adapter's context may not be an
                            // activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });
                } else {
                    v = vi.inflate(R.layout.messages_item_left_light, null);
                }
            }

            // The color is "r;g;b", e.g. "17;153;255". If a part is not a number, parsing stops
            // there and that channel and the later ones stay 0: "17;x;255" gives rgb(17, 0, 0).
            // Fewer than three parts throws, because that exception is not caught.
            String[] dataColor = color.split(";");
            int red = 0;
            int green = 0;
            int blue = 0;
            try{
                red = Integer.parseInt(dataColor[0]);
                green = Integer.parseInt(dataColor[1]);
                blue = Integer.parseInt(dataColor[2]);
            }catch (NumberFormatException nfe){
            }

            RelativeLayout viewMsg = (RelativeLayout) v.findViewById(R.id.viewMsg);
            GradientDrawable bgShape = (GradientDrawable) viewMsg.getBackground().mutate();
            bgShape.setColor(Color.rgb(red, green, blue));
            CustomTextView contentMessage = (CustomTextView) v.findViewById(R.id.contentMessage);
            contentMessage.setText(message);

            // Every user message row, full or light, gets the report dialog.
            contentMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AlertDialog alertDialog = new AlertDialog.Builder(instance)
                            .setTitle(context.getResources().getString(R.string.lblReportAbuseTitle))
                            .setMessage(context.getResources().getString(R.string.lblReportAbuseConfirm))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Send the alert to the server, display a message
                                    pseudoReportedUser = pseudo;
                                    msgReportedUser = message;
                                    new reportAbuse().execute();

                                    // The success toast is shown right away, before the server has
                                    // answered.
                                    String text = context.getResources().getString(R.string.lblReportAbuseSuccess);
                                    Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }})
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }})
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                    // Returning false marks the long click as not consumed.
                    return false;
                }
            });

            // Only the value "1" gives black text; any other value gives white.
            if (textIsBlack.equals("1")) {
                contentMessage.setTextColor(Color.BLACK);
            } else {
                contentMessage.setTextColor(Color.WHITE);
            }

            previousPseudo = pseudo;
        }

        return v;
    }

    /*
     * Background Async Task to report an abusive message
     * */
    class reportAbuse extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Send the report to the server
         * */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("target", "user"));
            params.add(new BasicNameValuePair("strFunction", "reportUserIOS"));
            params.add(new BasicNameValuePair("idConnectedUser", idConnectedUser));
            params.add(new BasicNameValuePair("pseudoReportedUser", pseudoReportedUser));
            params.add(new BasicNameValuePair("msgReport", msgReportedUser));

            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(texten_middleware, "POST", params);

            // Check the error flag
            if (json != null) {
                try {
                    // A response without an "error" key throws JSONException, which is only
                    // printed, and no toast is shown.
                    int error = json.getInt("error");

                    if (error == 1) {
                        // The toast must be shown on the UI thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                fireGlobalError();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The result is unused, since onPostExecute is empty.
            return null;
        }

        protected void onPostExecute(String result) {
        }

    }
}
