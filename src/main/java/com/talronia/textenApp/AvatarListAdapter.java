/*
 * Turns each list entry into one horizontal strip of avatar images: the entry pairs avatar ids
 * with image file names by position, and each name is resolved to a drawable resource of the same
 * name. Tapping an image writes its drawable and id into the profile views given at construction
 * and hides the picker container. The adapter never owns those views; it only writes into them.
 */
package com.talronia.textenApp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

// Rows of avatars to pick from, each row "id#/#id...§name#/#name..."
public class AvatarListAdapter extends ArrayAdapter<String> {

	private final Context context;
	private final ArrayList<String> values;
	private ImageView imgAvatarProfile;
	private RelativeLayout viewAvatarContainer;
	private TextView txtIdAvatar;

	public AvatarListAdapter(Context context, ArrayList<String> values, ImageView imgAvatarProfile, RelativeLayout viewAvatarContainer, TextView txtIdAvatar) {
		super(context, 0, values);
		this.context = context;
		this.values = values;
		this.imgAvatarProfile = imgAvatarProfile;
		this.viewAvatarContainer = viewAvatarContainer;
		this.txtIdAvatar = txtIdAvatar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Part 0 holds the ids and part 1 the file names, each list split on "#/#". There must be
		// at least as many names as ids, since names[i] is read for every id.
		String[] data = values.get(position).split("§");
		String[] ids = data[0].split("#/#");
		String[] names = data[1].split("#/#");
		// Converts 64 dp to pixels, so a screen density of 2 gives 128 px square images.
		int size = (int) (64 * context.getResources().getDisplayMetrics().density);

		// A new strip is built on every call because convertView is never reused.
		LinearLayout row = new LinearLayout(context);
		for (int i = 0; i < ids.length; i++) {
			final String idAvatar = ids[i];
			// The extension is dropped and the rest lowercased to match a resource name, so
			// "Blue2.png" becomes "blue2". Each name must contain a dot.
			String nameFile = names[i].substring(0, names[i].lastIndexOf('.')).toLowerCase();
			int imageResource = context.getResources().getIdentifier("drawable/" + nameFile, null, context.getPackageName());
			final Drawable res = context.getResources().getDrawable(imageResource);

			ImageView img = new ImageView(context);
			img.setImageDrawable(res);
			img.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// the chosen avatar becomes the profile's one, saved on Validate
					imgAvatarProfile.setImageDrawable(res);
					txtIdAvatar.setText(idAvatar);
					viewAvatarContainer.setVisibility(View.INVISIBLE);
				}
			});
			row.addView(img);
		}
		return row;
	}
}
