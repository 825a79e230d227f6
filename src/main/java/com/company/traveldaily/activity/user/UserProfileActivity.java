/*
 * Lets the signed-in user edit their nickname, introduction and avatar, then sends all of them in
 * one profile update. initData fills the fields from the User that State holds. Tapping the upload
 * text opens a mask and menu overlay for choosing a photo. An album pick or camera shot comes back
 * through onActivityResult, which sets photoPath and resizes the file; onPhotoUpdated then draws a
 * circular bitmap into newPhoto. The title's right button posts UserProfileUpdateQuery on a worker
 * thread, and on success onInfoUpdated writes the values back to User and the saved login info,
 * then finishes. While the overlay is visible, the back key and both title buttons close it
 * instead.
 */
package com.company.traveldaily.activity.user;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.company.traveldaily.R;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.user.UserProfileUpdateQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.state.User;
import com.company.traveldaily.utils.Configuration;
import com.company.traveldaily.utils.ImageUtils;
import com.company.traveldaily.utils.Utilities;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends UserBaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Values for Message.what; onMessage uses them to pick the handler for each reply.
	 */
	private final int MSGID_NICKNAME_UPDATED = 1;
	private final int MSGID_INTRO_UPDATED = 2;
	private final int MSGID_PHOTO_UPDATED = 3;
	private final int MSGID_INFO_UPDATED = 4;
	
	/**
	 * Request codes for startActivityForResult, checked in onActivityResult; they are a separate
	 * namespace from the MSGID values even though the numbers overlap.
	 */
	private final int RESULT_LOAD_IMAGE = 1;
	private final int RESULT_TAKE_PHOTO = 2;

	private ImageView photo = null;
	private TextView uploadText = null;
	private EditText nickname = null;
	private EditText intro = null;
	private LinearLayout maskLayout = null;
	private LinearLayout menuLayout = null;
	
	/**
	 * File path of the chosen picture, null until one is picked; onFinishClicked sends a photo
	 * only when this is non-null. After a successful resize it points at the resized cache copy.
	 */
	private String photoPath = null;
	
	private Button btnCancel = null;
	private Button btnAlbum = null;
	private Button btnTakephoto = null;
	
	private User user = null;
	
	/**
	 * Starts as the user's current bitmap, so finishing without picking a photo writes the same
	 * bitmap back in onInfoUpdated.
	 */
	private Bitmap newPhoto = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_user_profile);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_user);
		
		// Order matters: initData and installListener use the view fields that initViews assigns.
		initViews();
		initData();
		installListener();
	}
	
	private void initViews() {
		setCustomTitle("个人中心");
		showRightButton("完成");
		
		photo = (ImageView) findViewById(R.id.imageView1);
		uploadText = (TextView) findViewById(R.id.textView3);
		nickname = (EditText) findViewById(R.id.editText1);
		intro = (EditText) findViewById(R.id.editText2);
		
		uploadText.setClickable(true);
		
		maskLayout = (LinearLayout) findViewById(R.id.maskLayout);
		menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
		btnCancel = (Button) findViewById(R.id.button3);
		btnAlbum = (Button) findViewById(R.id.button1);
		btnTakephoto = (Button) findViewById(R.id.button2);
		
		// A clickable mask consumes taps on the dimmed area, so they reach onMaskLayoutClicked
		// rather than the views underneath.
		maskLayout.setClickable(true);
	}
	
	private void initData() {
		user = State.getInstance().getUser();
		
		newPhoto = user.getPhotoBmp();
		if (newPhoto != null) {
			photo.setImageBitmap(newPhoto);
		}
		
		nickname.setText(user.getNickname());
		intro.setText(user.getIntroduction());
		
		// The overlay starts hidden; maskLayout's visibility is the flag the back and title
		// handlers test.
		maskLayout.setVisibility(View.GONE);
		menuLayout.setVisibility(View.GONE);
	}
	
	private void installListener() {
		installCustomerTitleBack();
		nickname.setOnFocusChangeListener(this);
		intro.setOnFocusChangeListener(this);
		
		uploadText.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnAlbum.setOnClickListener(this);
		btnTakephoto.setOnClickListener(this);
		maskLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Compares against the stored view references, not ids.
		if (v == btnCancel) {
			onCancelGetPhoto();
		} else if (v == btnTakephoto) {
			onTakePhoto();
		} else if (v == btnAlbum) {
			onAlbum();
		} else if (v == uploadText) {
			onUploadPhoto();
		} else if (v == maskLayout) {
			onMaskLayoutClicked();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			if (v == nickname) {
			}
		}
	}
	
	private void onNicknameFocusChanged() {
		final String newNickname = nickname.getText().toString();
		String old = user.getNickname();
		if (newNickname.compareTo(old) != 0) {
			showProcessDialog("更新", "更新中...");
			
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					UserProfileUpdateQuery query = new UserProfileUpdateQuery();
					query.setNickname(newNickname);
					query.setUserid(user.getId());
					query.setPassword(user.getPassword());
					boolean ret = query.doPost();
					
					Message msg = new Message();
					msg.what = MSGID_NICKNAME_UPDATED;
					msg.arg1 = ret ? 1 : 0;
					msg.obj = query;
					handler.sendMessage(msg);
				}
			});
			thread.start();
		}
	}
	
	private void onIntroFocusChanged() {
		final String introText = intro.getText().toString();
		final String strNick = nickname.getText().toString();
		String old = user.getIntroduction();
		if (introText.compareTo(old) != 0) {
			showProcessDialog("更新", "更新中...");
			
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					UserProfileUpdateQuery query = new UserProfileUpdateQuery();
					query.setNickname(strNick);
					query.setIntro(introText);
					query.setUserid(user.getId());
					query.setPassword(user.getPassword());
					boolean ret = query.doPost();
					
					Message msg = new Message();
					msg.what = MSGID_INTRO_UPDATED;
					msg.arg1 = ret ? 1 : 0;
					msg.obj = query;
					handler.sendMessage(msg);
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Resizes the picked file with 320 by 320 bounds; if resizing fails, photoPath keeps the
	 * original file. The resize runs on the calling thread, and the worker only posts
	 * MSGID_PHOTO_UPDATED, so decoding and closing the dialog happen later in onPhotoUpdated.
	 */
	private void onPhotoSelected() {
		showProcessDialog("图片处理", "图片处理中...");
		String photoResized = Configuration.cacheDir() + "/avator_resized.jpg";
		// Clears any copy left by an earlier pick before the new one is written.
		Utilities.deleteFile(photoResized);
		
		boolean resized = ImageUtils.resizeImage(photoPath, photoResized, 320, 320);
		if (resized) {
			photoPath = photoResized;
		}
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = MSGID_PHOTO_UPDATED;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}
	
	/**
	 * Fades out both layers and sets GONE only when each animation ends, so maskLayout still reads
	 * VISIBLE during the fade.
	 */
	private void onCancelGetPhoto() {
		Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		anim1.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				maskLayout.setVisibility(View.GONE);
			}
		});
		
		Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		anim2.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				menuLayout.setVisibility(View.GONE);
			}
		});
		
		maskLayout.startAnimation(anim1);
		menuLayout.startAnimation(anim2);
	}
	
	/**
	 * The camera writes the full image to the fixed path given as EXTRA_OUTPUT; onActivityResult
	 * reads it back from that same path, so each shot overwrites the previous one.
	 */
	private void onTakePhoto() {
		onCancelGetPhoto();
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imageUri = Uri.fromFile(new File(getTakePhotoPath()));
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(cameraIntent, RESULT_TAKE_PHOTO);
	}
	
	private void onAlbum() {
		onCancelGetPhoto();
		// Picks from the external image store; the result carries a content Uri that
		// onActivityResult resolves to a file path.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, RESULT_LOAD_IMAGE);
	}
	
	private void onUploadPhoto() {
		// Shown at once, without the fade that onCancelGetPhoto uses for hiding.
		maskLayout.setVisibility(View.VISIBLE);
		menuLayout.setVisibility(View.VISIBLE);
	}
	
	private void onMaskLayoutClicked() {
		onCancelGetPhoto();
	}
	
	/**
	 * Text is read on the UI thread into finals before the worker starts, because views must only
	 * be touched from the UI thread. The worker sends nickname, intro, id, password and, if set,
	 * photoPath, and onMessage routes the reply to onInfoUpdated.
	 */
	private void onFinishClicked() {
		final String strNick = nickname.getText().toString();
		final String strIntro = intro.getText().toString();
		showProcessDialog("更新", "更新中...");
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				UserProfileUpdateQuery query = new UserProfileUpdateQuery();
				query.setNickname(strNick);
				if (photoPath != null) {
					query.setPhoto(photoPath);
				}
				query.setIntro(strIntro);
				query.setUserid(user.getId());
				query.setPassword(user.getPassword());
				
				boolean ret = query.doPost();
				
				Message msg = new Message();
				msg.what = MSGID_INFO_UPDATED;
				msg.arg1 = ret ? 1 : 0;
				msg.obj = query;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}
	
	/**
	 * The camera request and its result both use this path.
	 */
	private String getTakePhotoPath() {
		return Configuration.appRootDir() + "/traveldailytemp.jpg";
	}
	
	@Override
	protected void OnCustomTitleBackClicked() {
		// Same rule as onKeyDownBack and the right title button: an open overlay is closed first.
		if (maskLayout.getVisibility() == View.VISIBLE) {
			onCancelGetPhoto();
		} else {		
			super.OnCustomTitleBackClicked();
		}
	}
	
	@Override
	protected void OnCustomTitleRightTextClicked() {
		if (maskLayout.getVisibility() == View.VISIBLE) {
			onCancelGetPhoto();
		} else {
			onFinishClicked();
		}
	}
	
	@Override
	protected boolean onKeyDownBack() {
		// True means the key was consumed by closing the overlay.
		boolean ret = false;
		if (maskLayout.getVisibility() == View.VISIBLE) {
			onCancelGetPhoto();
			ret = true;
		} else {
			ret = super.onKeyDownBack();
		}
		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick is ignored, and photoPath keeps its previous value.
		if (resultCode == RESULT_OK) {
			if (RESULT_LOAD_IMAGE == requestCode) {
				if (null != data) {
					Uri selectedImage = data.getData();
					// The DATA column holds the image's file-system path, which the resizing in
					// onPhotoSelected works on.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					// A provider may give no cursor, no row or no DATA column: the pick then
					// counts as failed.
					String picturePath = null;
					if (cursor != null) {
						try {
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							if (cursor.moveToFirst() && columnIndex >= 0) {
								picturePath = cursor.getString(columnIndex);
							}
						} finally {
							cursor.close();
						}
					}
					
					if (picturePath != null) {
						photoPath = picturePath;
						onPhotoSelected();
					}
				}
			} else if (RESULT_TAKE_PHOTO == requestCode) {
				// The camera result ignores data, because the image is already at the path passed
				// in onTakePhoto.
				photoPath = getTakePhotoPath();
				onPhotoSelected();
			}
		}
	}

	@Override
	protected void onMessage(Message msg) {
		switch(msg.what) {
		case MSGID_NICKNAME_UPDATED: onNicknameUpdated(msg); break;
		case MSGID_INTRO_UPDATED: onIntroUpdated(msg); break;
		case MSGID_PHOTO_UPDATED: onPhotoUpdated(msg); break;
		case MSGID_INFO_UPDATED: onInfoUpdated(msg); break;
		default: break;
		}
	}

	private void onIntroUpdated(Message msg) {
		stopProcessDialog();
		
		boolean ret = msg.arg1 == 1 ? true : false;
		UserProfileUpdateQuery query = (UserProfileUpdateQuery) msg.obj;
		if (!ret || query.getErrCode() != errCode.S_OK) {
			Toast.makeText(this, query.getRespMessage(), Toast.LENGTH_LONG).show();
		} else {
			user.setIntroduction(query.getIntro());
		}
	}

	private void onNicknameUpdated(Message msg) {
		stopProcessDialog();
		
		boolean ret = msg.arg1 == 1 ? true : false;
		UserProfileUpdateQuery query = (UserProfileUpdateQuery) msg.obj;
		if (!ret || query.getErrCode() != errCode.S_OK) {
			Toast.makeText(this, query.getRespMessage(), Toast.LENGTH_LONG).show();
		} else {
			user.setNickname(query.getNickname());
		}
	}

	private void onPhotoUpdated(Message msg) {
		// Falls back to 180 when the configured width is zero or less. The border is a twentieth
		// of the width, so 180 gives 9; widths under 20 give 0, which is raised to 1.
		int photoWidth = Configuration.getUserPhotoWidth();
		if (photoWidth <= 0) {
			photoWidth = 180;
		}
		int borderWidth = photoWidth / 20;
		if (borderWidth <= 0) {
			borderWidth = 1;
		}
		Bitmap bmp = ImageUtils.getImage(photoPath, photoWidth, 0.0f);
		// If decoding fails, the old image and newPhoto stay as they were; the dialog is stopped
		// either way.
		if (bmp != null) {
			bmp = ImageUtils.toCircleBitmap(bmp, true, Configuration.getUserPhotoBorderColor(), borderWidth);
			newPhoto = bmp;
			photo.setImageBitmap(bmp);
		}
		stopProcessDialog();
	}

	private void onInfoUpdated(Message msg) {
		stopProcessDialog();
		
		boolean ret = msg.arg1 == 1 ? true : false;
		UserProfileUpdateQuery query = (UserProfileUpdateQuery) msg.obj;
		// Failure is either a false doPost result or a non-OK server code; the toast shows the
		// server message and the screen stays open so the user can retry.
		if (!ret || query.getErrCode() != errCode.S_OK) {
			Toast.makeText(this, query.getRespMessage(), Toast.LENGTH_LONG).show();
		} else {
			String photo = null;
			try {
				JSONObject data = query.getResultObj();
				JSONArray items = data.getJSONArray("Items");
				// Only the first item of Items is read. A JSON error skips setPhoto, but the rest
				// of the success path still runs.
				data = items.getJSONObject(0);
				photo = data.getString("Photo");
				user.setPhoto(photo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Uses the current field contents rather than the values echoed in the query.
			user.setNickname(nickname.getText().toString());
			user.setIntroduction(intro.getText().toString());
			user.setPhotoBmp(newPhoto);
			
			// Null when no login info is saved; then only the in-memory User is updated.
			JSONObject obj = State.getInstance().loadLoginUserInfo();
			if (obj != null) {
				try {
					obj.put("Nickname", user.getNickname());
					obj.put("Photo", user.getPhoto());
					obj.put("Intro", user.getIntroduction());
					
					State.getInstance().saveLoginUserInfo(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			finish();
		}
	}
}
