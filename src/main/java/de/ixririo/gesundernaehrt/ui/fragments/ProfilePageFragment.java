package de.ixririo.gesundernaehrt.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.IConstants;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.ChildData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * One profile pager page: edits name, birth date, sex, photo, father's name and e-mail of one
 * child. Edits go into the very ChildData given to newInstance (the one in the profile's list),
 * at the latest when the view is destroyed, so they survive the pager dropping the page.
 */
public class ProfilePageFragment extends BaseFragment {

	private static final String ARG_CHILD = "child";
	private static final int SELECT_PHOTO = 1;

	public ProfileFragment parentFragment;

	private ChildData mChild;
	/**
	 * The values before this edit, restored by cancel.
	 */
	private ChildData mOriginal;
	/**
	 * Photo file written during this edit; deleted on cancel or when replaced again.
	 */
	private String mNewPhotoPath;

	private EditText mTxtName, mTxtBirthDate, mTxtNameDad, mTxtEmailDad;
	private RadioButton mRadioFemale, mRadioMale;
	private ImageView mImgPhoto;

	public static ProfilePageFragment newInstance(ChildData child) {
		ProfilePageFragment fragment = new ProfilePageFragment();
		fragment.setChild(child);
		Bundle args = new Bundle();
		args.putSerializable(ARG_CHILD, child);
		fragment.setArguments(args);
		return fragment;
	}

	public ProfilePageFragment() {
	}

	private void setChild(ChildData child) {
		mChild = child;
		mOriginal = new ChildData();
		mOriginal.name = child.name;
		mOriginal.birthDate = child.birthDate;
		mOriginal.isFemale = child.isFemale;
		mOriginal.imgPath = child.imgPath;
		mOriginal.nameDad = child.nameDad;
		mOriginal.emailDad = child.emailDad;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a page recreated by the system lacks the child; it then edits the stored copy.
		if (mChild == null && getArguments() != null) {
			setChild((ChildData) getArguments().getSerializable(ARG_CHILD));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_profile_page, container, false);
		styleAllTextChildren(fragmentView, UIHelper.getRegularTypeface(), true);

		mTxtName = (EditText) fragmentView.findViewById(R.id.txtName);
		mTxtBirthDate = (EditText) fragmentView.findViewById(R.id.txtBirthDate);
		mTxtNameDad = (EditText) fragmentView.findViewById(R.id.txtNameDad);
		mTxtEmailDad = (EditText) fragmentView.findViewById(R.id.txtEmailDad);
		mRadioFemale = (RadioButton) fragmentView.findViewById(R.id.radioFemale);
		mRadioMale = (RadioButton) fragmentView.findViewById(R.id.radioMale);
		mImgPhoto = (ImageView) fragmentView.findViewById(R.id.imgPhoto);

		mTxtName.setText(mChild.name);
		mTxtBirthDate.setText(mChild.birthDate != null ? getDateFormatterForField(mTxtBirthDate).format(mChild.birthDate) : "");
		mTxtNameDad.setText(mChild.nameDad);
		mTxtEmailDad.setText(mChild.emailDad);
		mRadioFemale.setChecked(mChild.isFemale);
		mRadioMale.setChecked(!mChild.isFemale);
		showPhoto();

		mTxtBirthDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(mTxtBirthDate, mChild.birthDate);
			}
		});
		View.OnClickListener sexListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mChild.isFemale = mRadioFemale.isChecked();
				// The default picture follows the sex.
				showPhoto();
			}
		};
		mRadioFemale.setOnClickListener(sexListener);
		mRadioMale.setOnClickListener(sexListener);
		mImgPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, "Foto auswählen"), SELECT_PHOTO);
			}
		});

		return fragmentView;
	}

	@Override
	protected void datePicked(Date date) {
		super.datePicked(date);
		mChild.birthDate = date;
	}

	@Override
	public void onDestroyView() {
		readFields();
		mTxtName = null;
		super.onDestroyView();
	}

	/**
	 * Copies the text fields into the child; does nothing without a view.
	 */
	private void readFields() {
		if (mTxtName != null) {
			mChild.name = trimmed(mTxtName);
			mChild.nameDad = trimmed(mTxtNameDad);
			mChild.emailDad = trimmed(mTxtEmailDad);
		}
	}

	private static String trimmed(TextView tv) {
		String s = tv.getText().toString().trim();
		return s.length() > 0 ? s : null;
	}

	/**
	 * The child with all edits of this page, including pages whose view was never built or is
	 * already gone.
	 */
	public ChildData getFilledChildData() {
		readFields();
		return mChild;
	}

	/**
	 * Undoes this page's edits and deletes a photo file written during them.
	 */
	public void cancel() {
		if (mChild == null) return;
		deleteNewPhoto();
		mChild.name = mOriginal.name;
		mChild.birthDate = mOriginal.birthDate;
		mChild.isFemale = mOriginal.isFemale;
		mChild.imgPath = mOriginal.imgPath;
		mChild.nameDad = mOriginal.nameDad;
		mChild.emailDad = mOriginal.emailDad;
	}

	private void deleteNewPhoto() {
		if (mNewPhotoPath != null) {
			new File(mNewPhotoPath).delete();
			mNewPhotoPath = null;
		}
	}

	private void showPhoto() {
		Bitmap bm = mChild.imgPath != null ? BitmapFactory.decodeFile(mChild.imgPath) : null;
		if (bm != null) {
			mImgPhoto.setImageBitmap(bm);
		} else {
			mImgPhoto.setImageResource(mChild.isFemale ? R.drawable.profile_w : R.drawable.profile_m);
		}
	}

	/**
	 * The picked image is stored as a JPEG of at most MAX_IMAGE_DIMENSION pixels per side in the
	 * app's files folder, since it is later decoded at full size.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != SELECT_PHOTO || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			o.inSampleSize = 1;
			while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > IConstants.MAX_IMAGE_DIMENSION) {
				o.inSampleSize *= 2;
			}
			o.inJustDecodeBounds = false;
			in = getActivity().getContentResolver().openInputStream(data.getData());
			Bitmap bm = BitmapFactory.decodeStream(in, null, o);
			in.close();

			File file = new File(getActivity().getFilesDir(), "profile_" + System.currentTimeMillis() + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();

			deleteNewPhoto();
			mNewPhotoPath = file.getAbsolutePath();
			mChild.imgPath = mNewPhotoPath;
			if (mImgPhoto != null) showPhoto();
		} catch (Exception e) {
			Log.e("ProfilePageFragment", "Error storing photo!", e);
			UIHelper.alert(getActivity(), "Fehler", "Beim Verarbeiten des Bildes ist ein Fehler aufgetreten.", "Ok");
		}
	}
}
