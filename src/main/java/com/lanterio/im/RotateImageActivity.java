/*
 * Shows a staged image, lets the user turn it clockwise in 90-degree steps, and writes the result
 * back to the same file. On open it decodes the file scaled with 800, applies the EXIF orientation
 * to the pixels and rewrites the file as JPEG at quality 80, so the file and the shown bitmap
 * agree. Send saves again only if the image was rotated and then returns RESULT_OK. A missing
 * path, missing file or any failure finishes with no result set, which the caller sees as
 * RESULT_CANCELED.
 */
package com.lanterio.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lanterio.UIUtility;
import com.lanterio.contact.ContactUtility;

import hk.belremex.dialer.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RotateImageActivity extends Activity implements View.OnClickListener {
	public static final String INTENT_IMAGE_PATH = "INTENT_IMAGE_PATH";


	/**
	 * The intent carries only the image path under INTENT_IMAGE_PATH.
	 */
	public static Intent getActivityIntent (Context context, String imagePath, boolean isProfile) {
		Intent intent = new Intent(context, RotateImageActivity.class);
		intent.putExtra(INTENT_IMAGE_PATH, imagePath);
		return intent;
	}

	private String imagePath;
	private File imageFile;
	private boolean isChanged = false;
	private Bitmap bitmap;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			imagePath = getIntent().getStringExtra(INTENT_IMAGE_PATH);
		} catch (Exception ex) {
		}
		// An empty path or a file that does not exist closes the activity at once, with no result
		// set.
		if (TextUtils.isEmpty(imagePath)) {
			finish();
			return;
		}

		imageFile = new File(imagePath);
		if (!imageFile.exists()) {
			finish();
			return;
		}

		setContentView(R.layout.im_activity_rotate_image);
		setImage();

		findViewById(R.id.im_rotate_image_clockwise).setOnClickListener(this);
		findViewById(R.id.im_rotate_image_send).setOnClickListener(this);

		// Empty VM policy, as in ProfileActivity, so file paths shared with this screen do not
		// trip VM checks.
		StrictMode.VmPolicy vmPolicy=new StrictMode.VmPolicy.Builder().build();
		StrictMode.setVmPolicy(vmPolicy);

		//handle windows inset
		UIUtility.handleInsets(
				findViewById(R.id.im_rotate_root),
				new UIUtility.InsetConfiguration(
						UIUtility.InsetUsage.MARGIN,
						UIUtility.InsetUsage.MARGIN,
						UIUtility.InsetUsage.MARGIN,
						UIUtility.InsetUsage.MARGIN
				)
		);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getWindow().setNavigationBarContrastEnforced(true);
		}
	}

	private void setImage () {
		try {
			// A null decode closes the activity; so does any exception, through the catch that
			// falls through to finish below.
			Bitmap image = ContactUtility.resizeImage(imageFile.getAbsolutePath(), 800);
			if (null == image) {
				finish();
				return;
			} else {
				this.bitmap = image;

				// apply the EXIF orientation to the pixels
				int exifOrientation = (new ExifInterface(imageFile.getAbsolutePath())).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				switch (exifOrientation) {
					case ExifInterface.ORIENTATION_ROTATE_180:
						Matrix matrix = new Matrix();
						matrix.postRotate(180);
						this.bitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix = new Matrix();
						matrix.postRotate(90);
						this.bitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix = new Matrix();
						matrix.postRotate(270);
						this.bitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
						break;
				}

				// The file is rewritten even if nothing was rotated, because it was scaled when
				// decoded.
				FileOutputStream out = new FileOutputStream(imageFile.getAbsolutePath());
				try {
					this.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				} finally {
					out.close();
				}

				((ImageView) findViewById(R.id.im_rotate_image)).setImageBitmap(this.bitmap);

				return;
			}
		} catch (Exception ex) {
		}

		finish();
		return;
	}

	@Override
	public void onClick (View v) {
		switch (v.getId()) {
			case R.id.im_rotate_image_clockwise:
				try {
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					// Each tap turns the current bitmap another 90 degrees, so four taps bring it
					// back to its starting orientation.
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
					((ImageView) findViewById(R.id.im_rotate_image)).setImageBitmap(bitmap);
					isChanged = true;
				} catch (Exception ex) {
					finish();
				}
				break;
			case R.id.im_rotate_image_send:
				try {
					// An unrotated image was already written in setImage, so it needs no second
					// write.
					if (isChanged) {
						FileOutputStream out = new FileOutputStream(imageFile.getAbsolutePath());
						try {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
						} finally {
							out.close();
						}
					}

					// Reached only after a successful write, or when there was nothing to write;
					// an IOException leaves the activity open with no result set.
					setResult(RESULT_OK);
					finish();
				} catch (IOException ex) {
				}
				break;
		}
	}
}
