/*
 * Loads the photo at the path set through setAbsolutePhotoPath, turns it upright, scales it to the
 * screen width and hands it to the FaceSelector, then runs Android's FaceDetector to place face
 * rectangles when the host activity holds no faces yet. Later the host calls releaseFace, addFace,
 * getFaceIndex and cropFaceThumb, which delegate to the same selector, so they need the view and
 * the photo to exist first. The path must be set before onCreateView, or no photo is loaded. The
 * listener taken in onAttach is passed on to the selector and cleared again in onDetach.
 */
package com.velvatia.mobiapp.modelrelease;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvatia.mobiapp.AlreadyHaveThisFaceException;
import com.velvatia.mobiapp.R;
import com.velvatia.mobiapp.listeners.FaceRecognitionInteractionListener;
import com.velvatia.mobiapp.model.Photo;
import com.velvatia.mobiapp.view.FaceSelector;
import com.velvatia.mobiapp.view.ProgressWheel;

import java.io.File;

public class MRRecognitionFragment extends Fragment {

	private static final String TAG = MRRecognitionFragment.class.getCanonicalName();
	private FaceSelector faceSelector;
	private FaceRecognitionInteractionListener mListener;
	/**
	 * Set by setAbsolutePhotoPath; read only in onCreateView, so setting it later has no effect on
	 * a view already built.
	 */
	private String absolutePath;
	private View addText;
	private Button continueButton;

	private ProgressWheel recognitionProgressWheel;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_model_release, container, false);
		faceSelector = view.findViewById(R.id.mrPhoto);
		continueButton = view.findViewById(R.id.mrFaceSelectorContinueButton);
		addText = view.findViewById(R.id.mrFaceSelectorBottomText);
		recognitionProgressWheel = view.findViewById(R.id.recognitionProgress);

		final ModelReleaseActivity activity = (ModelReleaseActivity) getActivity();
		if (null != activity) {
			continueButton.setOnClickListener(v -> activity.showAllAddedDialog());
		}

		// onAttach runs before onCreateView, when faceSelector was still null, so the listener is
		// handed to the selector here once it exists.
		if (mListener != null) {
			faceSelector.setRecognitionListener(mListener);
		}

		if (absolutePath == null) {
			Log.e(TAG, "No absolute path for photo found. Cannot recognize faces.");
			return view;
		}

		// If the selector already holds a photo, decoding and detection are skipped so its face
		// rectangles are not built twice.
		if (faceSelector.getPhoto() != null) {
			return view;
		}

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);

		Bitmap faceBitmap;

		recognitionProgressWheel.start(getString(R.string.face_recognition_in_progress));

		// Init options for rendering selected photo
		Matrix matrix = Photo.getOrientationMatrixForImage(new File(absolutePath));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// android.media.FaceDetector only accepts RGB_565 bitmaps, so the photo is decoded in that
		// format.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = 2; // 1/4 size
		faceBitmap = BitmapFactory.decodeFile(absolutePath, options);
		// Rotates by the file's orientation so faces are upright before detection. An undecodable
		// file gives no photo.
		final Bitmap photo = faceBitmap == null ? null : Bitmap.createBitmap(
				faceBitmap,
				0,
				0,
				faceBitmap.getWidth(),
				faceBitmap.getHeight(),
				matrix,
				false
		);


		if (photo == null) {
			Toast.makeText(getActivity(), "Failed to load image", Toast.LENGTH_LONG).show();
		} else if (activity != null) {
			// Scale the photo to the screen width, keeping its aspect ratio
			float aspectRatio = (photo.getWidth()*1.0f) / (photo.getHeight()*1.0f);
			// For example, a 2000x1500 photo on a screen 1080 wide gives an aspect ratio of 1.333
			// and a 1080x810 bitmap, which is what the selector shows and the detector scans.
			faceBitmap = Bitmap.createScaledBitmap(photo, screenSize.x, (int)(screenSize.x / aspectRatio), false);

			// Init face detector
			faceSelector.setPhoto(faceBitmap);
			// The array length caps detection at ten faces; unused slots stay null, which the null
			// check in the loop below skips.
			FaceDetector.Face[] faces = new FaceDetector.Face[10];
			FaceDetector faceDetector = new FaceDetector(faceBitmap.getWidth(), faceBitmap.getHeight(), faces.length);

			// Attempt to find faces in the photo
			faceDetector.findFaces(faceBitmap, faces);

			// Without known faces, use the found faces to build selection rectangles over the photo
			if (activity.getFaces() == null || activity.getFaces().size() == 0) {
				for (FaceDetector.Face f: faces){
					if (f != null) {
						faceSelector.addFace(f, false);
					}
				}
			}
		}

		// Reached on both the failed-load and success paths; findFaces blocks until done, so
		// detection is finished when the wheel stops.
		recognitionProgressWheel.stop();

		return view;
	}

	/**
	 * Does nothing before the view exists. Continue is shown but stays disabled until every face
	 * in the selector is released.
	 */
	public void showContinue() {
		if (continueButton != null) {
			continueButton.setVisibility(View.VISIBLE);
			continueButton.setEnabled(faceSelector.allModelsReleased());
			addText.setVisibility(View.GONE);
		}
	}

	/**
	 * Marks the face at index as released and returns whether all are now released; it only ever
	 * enables continue, never disables it.
	 */
	public boolean releaseFace(int index) {
		faceSelector.setImageOk(index);
		boolean released = faceSelector.allModelsReleased();
		if (released) {
			continueButton.setEnabled(true);
		}
		return released;
	}

	/**
	 * Returns the index the selector gives the new face; a duplicate face surfaces as
	 * AlreadyHaveThisFaceException.
	 */
	public int addFace(FacePlaceholder face, boolean manuallyAdded) throws AlreadyHaveThisFaceException {
		return faceSelector.addFace(face, manuallyAdded);
	}

	public int getFaceIndex(FacePlaceholder face) {
		return faceSelector.getFaceIndex(face);
	}

	public void setAbsolutePhotoPath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	/**
	 * Face corners are in display coordinates, so the offset from the display top to the image top
	 * is removed to get bitmap coordinates, then the window is clamped to the bitmap.
	 */
	public Bitmap cropFaceThumb(int index) {
		Bitmap image = faceSelector.getPhoto();
		FacePlaceholder faceToCrop = faceSelector.getFacePlaceholder(index);
		int offsetToImageTop = faceSelector.getOffsetFromDisplayTopToImageTop();

		// Calculate the rectangle that defines the crop window
		PointF faceNW = faceToCrop.getFaceNW();
		PointF faceSE = faceToCrop.getFaceSE();
		// The offset's magnitude is subtracted whatever its sign: with an offset of -120, NW
		// (100,300) and SE (300,520) give y 180 and height 220.
		faceNW.y -= Math.abs(offsetToImageTop);
		faceSE.y -= Math.abs(offsetToImageTop);
		int x = Math.round(faceNW.x);
		int y = Math.round(faceNW.y);
		int width = Math.round(faceSE.x - faceNW.x);
		int height = Math.round(faceSE.y - faceNW.y);

		// Clamping keeps the window inside the bitmap, since createBitmap throws
		// IllegalArgumentException when it runs past an edge; for example x 1000 with width 200 on
		// a 1080-wide image becomes width 80.
		if (x < 0) {
			x = 0;
		}
		if (x + width > image.getWidth()) {
			width = image.getWidth() - x;
		}
		if (y < 0) {
			y = 0;
		}
		if (y + height > image.getHeight()) {
			height = image.getHeight() - y;
		}

		// Crop the image
		return Bitmap.createBitmap(image, x, y, width, height);
	}

	public FacePlaceholder getFacePlaceholder(int index) {
		return faceSelector.getFacePlaceholder(index);
	}

	/**
	 * Reports the size of the scaled bitmap in the selector, not of the file on disk; it needs a
	 * loaded photo.
	 */
	public PointF getPhotoDimensions() {
		return new PointF(faceSelector.getPhoto().getWidth(), faceSelector.getPhoto().getHeight());
	}

	@Override
	public void onAttach(Context context) {
		// The host must be a ModelReleaseActivity, or this cast throws ClassCastException.
		mListener = (ModelReleaseActivity) context;
		if (faceSelector != null) {
			faceSelector.setRecognitionListener(mListener);
		}
		super.onAttach(context);
	}


	@Override
	public void onDetach() {
		// The selector may outlive the attachment, so its listener is cleared too.
		mListener = null;
		if (faceSelector != null) {
			faceSelector.setRecognitionListener(null);
		}
		super.onDetach();
	}

}
