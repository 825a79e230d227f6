/*
 * Adapts the user center's row maps to a single row layout that contains a header section, a
 * comment section and an empty section. For each row it shows one section, chosen by the ISHEAD
 * tag. Header and placeholder rows also get the current user's name, introduction and photo from
 * the shared State. Tapping the photo opens the profile screen for a result, and the owning
 * activity refreshes the list when that result comes back.
 */
package com.company.traveldaily.activity.user;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.company.traveldaily.R;
import com.company.traveldaily.state.State;
import com.company.traveldaily.state.User;

import java.util.List;
import java.util.Map;

public class UserCenterListAdapter extends SimpleAdapter {

	private Context context = null;

	public UserCenterListAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
	}

	/**
	 * Declares three view types, but getItemViewType only ever returns 0 (comment) or 1 (header
	 * and placeholder, which share recycled views).
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		Map<String, Object> map = (Map<String, Object>) getItem(position);
		String ih = (String) map.get("ISHEAD");
		if (ih.equals("1") || ih.equals("2")) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// SimpleAdapter binds the from/to text columns first; the code below then switches which
		// section of that shared layout is visible.
		View retView = super.getView(position, convertView, parent);

		Map<String, Object> map = (Map<String, Object>) (getItem(position));
		String ih = (String) map.get("ISHEAD");

		if (ih.equals("1")) {
			retView.findViewById(R.id.layoutTop).setVisibility(View.VISIBLE);
			retView.findViewById(R.id.layoutList).setVisibility(View.GONE);
			retView.findViewById(R.id.layoutEmpty).setVisibility(View.GONE);
			return this.handleViewHead(retView, position, convertView, parent);
		} else if (ih.equals("2")) {
			retView.findViewById(R.id.layoutTop).setVisibility(View.GONE);
			retView.findViewById(R.id.layoutList).setVisibility(View.GONE);
			retView.findViewById(R.id.layoutEmpty).setVisibility(View.VISIBLE);
			// The placeholder row goes through the same binding as the header, so its top
			// section's views get filled even though that section is hidden.
			return this.handleViewHead(retView, position, convertView, parent);
		} else {
			retView.findViewById(R.id.layoutList).setVisibility(View.VISIBLE);
			retView.findViewById(R.id.layoutTop).setVisibility(View.GONE);
			retView.findViewById(R.id.layoutEmpty).setVisibility(View.GONE);
			return this.handleViewNormal(retView, position, convertView, parent);
		}
	}
	
	private View handleViewNormal(View retView, int position,
			View convertView, ViewGroup parent) {
		return retView;
	}

	private View handleViewHead(View retView, int position, View convertView,
			ViewGroup parent) {
		ImageView photo = (ImageView) retView.findViewById(R.id.imageView2Top);
		ImageView view = (ImageView) retView.findViewById(R.id.imageView1Top);
		TextView nickname = (TextView) retView.findViewById(R.id.textView1Top);
		TextView signature = (TextView) retView.findViewById(R.id.textView2Top);
		State state = State.getInstance();
		User user = state.getUser();
		nickname.setText(user.getNickname());
		signature.setText(user.getIntroduction());
		// The downloaded photo takes precedence over the fallback person-center bitmap. If neither
		// exists, the image view is left as it is.
		if (user.getPhotoBmp() != null) {
			photo.setImageBitmap(user.getPhotoBmp());
		} else if (user.getPersonCenterPhotoBmp() != null) {
			photo.setImageBitmap(user.getPersonCenterPhotoBmp());
		}
		photo.setEnabled(true);
		// The click handler casts context to UserCenterActivity, so this adapter must be created
		// by that activity. The request code lets onActivityResult there redraw the header.
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						UserProfileActivity.class);
				((UserCenterActivity)context).startActivityForResult(intent, UserCenterActivity.ACTIVITY_MSG_USERPROFILE);
			}
		});
		return retView;
	}

}
