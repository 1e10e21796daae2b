/*
 * Turns each list entry, a "§"-separated string, into a row whose layout is chosen by the first
 * field. A "lobby" entry becomes an auto-lobby row with an image fetched through the ImageLoader
 * and a button that opens AutoLobbiesActivity. Any other entry becomes a room row with the
 * creator's avatar, participant count and a button that opens ChatActivity. Both buttons forward
 * the user and place given to the constructor in their intent extras.
 */
package com.talronia.textenApp;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class LobbiesListAdapter extends ArrayAdapter<String> {

	  private final Context context;
	  private final ArrayList<String> values;
	  private String idConnectedUser;
	  private String idPlace;
	  private String namePlace;  
	  /**
	   * Left null by the second constructor; only "lobby" rows use it, so that constructor suits
	   * lists without lobby entries.
	   */
	  private ImageLoader imgLoader;

	  public LobbiesListAdapter(Context context, ArrayList<String> values, String idConnectedUser, String idPlace, String namePlace, ImageLoader imgLoader) {
	    super(context, R.layout.rooms_item, values);
	    this.context = context;
	    this.values = values;
	    this.idConnectedUser = idConnectedUser;
	    this.idPlace = idPlace;	  
	    this.namePlace = namePlace;
	    this.imgLoader = imgLoader;
	  }
	  
	  public LobbiesListAdapter(Context context, ArrayList<String> values, String idConnectedUser, String idPlace, String namePlace) {
	    super(context, R.layout.rooms_item, values);
	    this.context = context;
	    this.values = values;
	    this.idConnectedUser = idConnectedUser;
	    this.idPlace = idPlace;	   
	    this.namePlace = namePlace;
	    this.imgLoader = null;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  // VARIABLES FROM THE LOBBY OR AUTOLOBBY FROM THE LIST
		  String[] data = values.get(position).split("§");
		  String type = data[0];
		  
		  // convertView is not reused; every call inflates a new row.
		  View v = null;
		  				  
		  if(type.equals("lobby"))
		  {			  
			  String id = data[1];
			  String name = data[2];
			  String welcomeMessage = data[3];
			  String description = data[4];
			  String category = data[5];
			  String numMaxParticipant = data[6];
			  String nbParticipant = data[7];
			  String idCreator = data[8];
			  String pseudoCreator = data[9];
			  String partnerName = data[10];
			  String partnerUrl = data[11];
			  String hasUnreadMsgs = data[12];
			  String isForEveryone = data[13];
			  String isPrivate = data[14];
			  String linkPhoto = data[15];
			  
			  LayoutInflater vi = LayoutInflater.from(getContext());
			  v = vi.inflate(R.layout.auto_lobbies_item, null);
			  
			  ImageView img = (ImageView) v.findViewById(R.id.imgLobbyAuto);
			  // Requires a non-null imgLoader, so lobby rows need the first constructor.
			  imgLoader.displayImage(linkPhoto, img); 
			  
			  TextView lblNameAutoLobby = (TextView) v.findViewById(R.id.lblNameAutoLobby);
				lblNameAutoLobby.setText(name);

				Button btnGoToAutoLobbies = (Button) v.findViewById(R.id.btnGoToAutoLobbies);

        		btnGoToAutoLobbies.setOnClickListener(new View.OnClickListener() {

            		@Override
            		public void onClick(View v) {
                        
            			Intent intent = new Intent(context, AutoLobbiesActivity.class);

        				Bundle b = new Bundle();
            			b.putString("idConnectedUser", idConnectedUser);
            			b.putString("idPlace", idPlace);
            			b.putString("namePlace", namePlace);
            			b.putString("idPlaceAuto", id);
            			b.putString("namePlaceAuto", name);
            			b.putString("partnerName", partnerName);
            			b.putString("partnerUrl", partnerUrl);
            			b.putString("welcomeMessage", welcomeMessage);
            			b.putString("linkPhoto", linkPhoto);
            			intent.putExtras(b);
            			
            			// NEW_TASK lets startActivity work even when the stored context is not an
            			// Activity.
            			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            			
            			context.startActivity(intent);
            		}
        		});
		  }
		  else
		  {
		  	  // CURRENT ROW ATTR
			  String id = data[1];
			  String name = data[2];
			  String description = data[3];
			  String category = data[4];
			  String numMaxParticipant = data[5];
			  String nbParticipant = data[6];
			  String idCreator = data[7];
			  String pseudoCreator = data[8];
			  String avatarCreator = data[9];
			  String userParticipeToThisRoom = data[10];
			  String hasUnreadMsgs = data[11];
			  
			  LayoutInflater vi = LayoutInflater.from(getContext());
			  v = vi.inflate(R.layout.rooms_item, null);
			  
			  ImageView imgLobby = (ImageView) v.findViewById(R.id.imgLobbyAuto);
	
			  // The avatar name is cut at its last '.' and lowercased, so "Fox.PNG" becomes "fox".
			  // A name without '.' makes lastIndexOf return -1, and substring then throws.
			  avatarCreator = avatarCreator.substring(0, avatarCreator.lastIndexOf('.')).toLowerCase();
			  
			  // CHOSE CORRECT AVATAR
			  String uri = "drawable/"+avatarCreator;
			  // The "drawable/fox" form gives the type inside the name, so the type argument can
			  // be null; the lookup uses this app's package.
			  int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
			  ImageView img = (ImageView) v.findViewById(R.id.imgAvatar);
			  Drawable res = context.getResources().getDrawable(imageResource);
			  img.setImageDrawable(res);
	
			  // CHECK IF IT'S CREATOR
			  if(idCreator.equals(idConnectedUser)){
				  // When the current user created the room, the "you" string replaces the
				  // creator's pseudonym.
				  pseudoCreator = context.getResources().getString(R.string.you);
			  }
	
			  String decalage = "";
			  // Only the exact text "true" counts. The six spaces push the "by" text aside for the
			  // dot, which is the unread dot when the unread count is not "0" and the
			  // participation dot otherwise; only one dot is shown.
			  if(userParticipeToThisRoom.equals("true"))
			  {
				  decalage = "      ";
				  ImageView imgPointUserParticipate = (ImageView) v.findViewById(R.id.imgPointUserParticipate);
	
				  if(!hasUnreadMsgs.equals("0"))
				  {
					  imgPointUserParticipate = (ImageView) v.findViewById(R.id.imgPointUserUnreadMsgs);
				  }
	
				  imgPointUserParticipate.setVisibility(View.VISIBLE);
			  }
	
			  TextView lblByUser = (TextView) v.findViewById(R.id.lblByUser);
			  lblByUser.setText(decalage + context.getResources().getString(R.string.by) + " " + pseudoCreator);
	
			  // NB PARTICIPANT X / NB MAX PARTICIPANT
			  TextView lblNbPart = (TextView) v.findViewById(R.id.lblNbPart);
			  // Shown as current over maximum, for example "3/10".
			  lblNbPart.setText(nbParticipant + "/" + numMaxParticipant);
	
			  // ROOM TITLE
			  TextView lblTitleRoom = (TextView) v.findViewById(R.id.lblTitleRoom);
			  lblTitleRoom.setText(name);
	
			  // ROOM DESCRIPTION
			  TextView lblDescription = (TextView) v.findViewById(R.id.lblDescription);
			  lblDescription.setText(description);
	
			  // LISTENER CLICK ON BUTTON GO TO THE CHAT ROOM
			  Button btnGoToChat = (Button) v.findViewById(R.id.btnGoToChat);
	
			  btnGoToChat.setOnClickListener(new View.OnClickListener() {
	
				  @Override
				  public void onClick(View v) 
				  {
					  Intent intent = new Intent(context, ChatActivity.class);
						
					  Bundle b = new Bundle();
					  b.putString("idConnectedUser", idConnectedUser);
					  b.putString("idPlace", idPlace);
					  b.putString("namePlace", namePlace);
					  b.putString("idRoom", id);
					  b.putString("nameRoom", name);
					  b.putString("descrRoom", description);
					  b.putString("idCreator", idCreator);
					  b.putString("nbPart", nbParticipant);
					  intent.putExtras(b);
								
					  // NEW_TASK serves the same purpose as in the lobby button above.
					  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					  context.startActivity(intent);
				  }
			  });
		  }
		  	 		  
	    return v;
	  }
}
