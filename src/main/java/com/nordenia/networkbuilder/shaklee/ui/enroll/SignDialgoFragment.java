/*
 * Dialog that captures a hand-drawn signature or shows one passed in as a Base64 PNG, and hands
 * the result back through SignatureDialogListener. A single button switches between two modes by
 * its tag: DONE saves the drawing and closes, CLEAN hides the shown image and reopens the drawing
 * view. Saving encodes the full drawing for the listener and a 470 by 230 copy for SharedSign; the
 * back key instead reports the signature string the dialog was opened with.
 */
package com.nordenia.networkbuilder.shaklee.ui.enroll;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.nordenia.networkbuilder.shaklee.ui.widget.DrawingView;
import com.nordenia.networkbuilder.shaklee.ui.widget.SharedSign;
import com.nordenia.shaklee.phone.salesfactor.R;

import java.io.ByteArrayOutputStream;

public class SignDialgoFragment extends DialogFragment implements
		View.OnClickListener {
	private DrawingView drawingView;
	private ImageView signatureImage;
	private Button operationButton;
	private SignatureDialogListener listener;

	/**
	 * The signature given at creation; saveSignature never changes it, as it encodes into a local
	 * of the same name.
	 */
	private String signatureBase64;
	private static final String CLEAN = "clean";
	private static final String DONE = "done";
	private static final String SIGNATURE_ARG = "signatureBase64";
	/**
	 * Makes the back key report to the listener only once; onCreateView resets it.
	 */
	private boolean isBack;

	/**
	 * The system recreates the dialog through this constructor, with the arguments it was given.
	 */
	public SignDialgoFragment() {
	}

	/**
	 * The signature goes into the arguments rather than a field, and onCreateView reads it back
	 * from there; null opens the dialog in drawing mode.
	 */
	public SignDialgoFragment(String signatureBase64) {
		Bundle arguments = new Bundle();
		arguments.putString(SIGNATURE_ARG, signatureBase64);
		setArguments(arguments);
	}

	/**
	 * DrawingView calls this to enable the Done button, which starts disabled in drawing mode.
	 */
	private DrawingView.SignatureOnTouchListener signatureOnTouchListener = new DrawingView.SignatureOnTouchListener() {

		public void enabledBuuton() {
			operationButton.setEnabled(true);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.stencil_enroll_signature, container);
		signatureBase64 = getArguments().getString(SIGNATURE_ARG);

		boolean isTablet = getResources().getBoolean(
				com.nordenia.networkbuilder.R.bool.isTablet);

		// On phones the host activity is forced to landscape and the dialog window fills the whole
		// screen.
		if (isTablet == false) {

			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			Window w = getDialog().getWindow();
			w.setGravity(Gravity.FILL);
			w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		signatureImage = (ImageView) view.findViewById(R.id.image_signature);
		drawingView = ((DrawingView) view.findViewById(R.id.drawing_signature));
		drawingView.setListener(signatureOnTouchListener);
		operationButton = (Button) view
				.findViewById(R.id.button_enroll_signature_done);
		operationButton.setOnClickListener(this);
		isBack = false;

		// An existing signature opens in CLEAN mode: the decoded image is shown and the button is
		// enabled at once.
		if (signatureBase64 != null) {
			drawingView.setVisibility(View.GONE);
			signatureImage.setVisibility(View.VISIBLE);
			operationButton.setText(getResources().getString(
					R.string.stencil__enroll_sign_clean));
			operationButton.setTag(CLEAN);
			operationButton.setEnabled(true);
			reloadSignature();
		} else {
			operationButton.setText(getResources().getString(
					R.string.stencil__enroll_sign_done));
			operationButton.setTag(DONE);
			operationButton.setEnabled(false);
			signatureImage.setVisibility(View.GONE);
			drawingView.setVisibility(View.VISIBLE);

		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				// The first back press reports the signature the dialog opened with, null if none;
				// every back press dismisses the dialog.
				if ((keyCode == KeyEvent.KEYCODE_BACK)) {

					if (!isBack) {

						isBack = true;

						if (listener != null) {
							if (signatureBase64 == null) {
								listener.onAcceptClick(null);
							} else {
								listener.onAcceptClick(signatureBase64);
							}
						}
					}

					dismiss();
					return true;
				}

				// Other keys, such as volume, leave the dialog and the drawing as they are.
				return false;

			}
		});

	}

	public void onClick(View view) {
		if (view == operationButton) {
			// CLEAN only switches to drawing mode; the button stays disabled until DrawingView
			// reports a touch.
			if (operationButton.getTag().equals(CLEAN)) {
				signatureImage.setVisibility(View.GONE);
				drawingView.setVisibility(View.VISIBLE);
				operationButton.setText(getResources().getString(
						R.string.stencil__enroll_sign_done));
				operationButton.setEnabled(false);
				operationButton.setTag(DONE);
			} else {
				saveSignature();
			}
		}
	}

	private void reloadSignature() {
		byte[] decodedString = Base64
				.decode(signatureBase64, Base64.DEFAULT);
		Bitmap bitmapDecode = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);
		
		signatureImage.setImageBitmap(bitmapDecode);

	}

	private void saveSignature() {
		// The drawing cache must be on for getDrawingCache to return the view's current pixels.
		drawingView.setDrawingCacheEnabled(true);
		
		Bitmap bitmap = drawingView.getDrawingCache();
		Bitmap bitmapScale = scaleBitmap(bitmap, 470, 230);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		// The listener gets the full-size drawing; PNG is lossless, so the quality value 70 has no
		// effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
		byte[] signatureByte = stream.toByteArray();

		String signatureBase64 = Base64.encodeToString(signatureByte,
				Base64.NO_WRAP);
		if (listener != null) {
			listener.onAcceptClick(signatureBase64);
		}

		// The scaled copy is encoded the same way and stored through SharedSign, separate from
		// what the listener receives.
		ByteArrayOutputStream streamScale = new ByteArrayOutputStream();
		bitmapScale.compress(Bitmap.CompressFormat.PNG, 70, streamScale);
		byte[] signatureByteScale = streamScale.toByteArray();
		

		
		String signatureScaleBase64 = Base64.encodeToString(signatureByteScale,
				Base64.NO_WRAP);
		
		SharedSign sharedSign = new SharedSign(getActivity());
		sharedSign.setJsonSign(signatureScaleBase64);
		

		drawingView.invalidate();
		drawingView.setDrawingCacheEnabled(false);
		dismiss();
	}

	public void setListener(SignatureDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Stretches bm to exactly newWidth by newHeight, so the aspect ratio is not kept; e.g. a 940
	 * by 460 drawing gives ratios 0.5 and 0.5, while 940 by 920 gives 0.5 and 0.25.
	 */
	public static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
		Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight,
				Bitmap.Config.ARGB_8888);

		// The float cast avoids integer division, which would give 0 for any bitmap larger than
		// the target.
		float ratioX = newWidth / (float) bm.getWidth();

		float ratioY = newHeight / (float) bm.getHeight();

		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(ratioX, ratioY, 0, 0);

		Canvas canvas = new Canvas(scaledBitmap);
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(bm, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

		return scaledBitmap;

	}

	/**
	 * Receives the Base64 PNG on save, or the starting signature, possibly null, on back.
	 */
	public interface SignatureDialogListener {
		public void onAcceptClick(String signatureBase64);
	}
}
