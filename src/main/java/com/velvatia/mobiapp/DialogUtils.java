/*
 * Groups the app's dialog fragments; each builds an AlertDialog or ProgressDialog in
 * onCreateDialog and sends button presses back to the host activity, which several of them cast to
 * ModelReleaseActivity or OnLogoutInteractionListener. They cover resending the verification mail,
 * a blocking face-recognition progress, adding faces and finishing model releases, choosing ID
 * card or manual entry, relogging in after an unauthorized request, and confirming that the model
 * release screen should be left. Where a fragment has setters, they must be called before it is
 * shown.
 */
package com.velvatia.mobiapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velvatia.mobiapp.listeners.FaceRecognitionInteractionListener;
import com.velvatia.mobiapp.listeners.OnLogoutInteractionListener;
import com.velvatia.mobiapp.modelrelease.FacePlaceholder;
import com.velvatia.mobiapp.modelrelease.ModelReleaseActivity;
import com.velvatia.mobiapp.view.FaceSelector;

import java.util.Objects;

public class DialogUtils {
	public static class NotVerifiedFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// requireNonNull fails at once if the fragment is not attached to an activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));

			builder.setTitle(R.string.please_verify_your_email);
			builder.setMessage(R.string.press_resend_to_get_verification_email);

			builder.setPositiveButton(R.string.OK, (dialog, id) -> dismiss());
			builder.setNegativeButton(R.string.resend, (dialog, id) -> {
				// The request is asynchronous and only logs its outcome; the dialog closes as
				// AlertDialog buttons do by default.
				AsyncTasks.sendVerificationMail(getActivity());
			});

			return builder.create();
		}
	}


	public static class RecognizeProgressFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.face_recognition_in_progress));
			// Indeterminate mode shows a spinner, as no progress amount is ever set.
			dialog.setIndeterminate(true);
			// Not cancelable, so only the code that showed it can close it. The fragment's own flag
			// is set too, as DialogFragment applies it to the dialog.
			dialog.setCancelable(false);
			setCancelable(false);
			return dialog;
		}
	}


	/**
	 * Both setters must be called before showing, because the yes button reads both fields.
	 */
	public static class AddFaceDialogFragment extends DialogFragment {

		private FaceRecognitionInteractionListener addFaceListener;

		public void setAddFaceListener(FaceRecognitionInteractionListener addFaceListener) {
			this.addFaceListener = addFaceListener;
		}

		private FacePlaceholder ph;
		public void setFacePlaceholder(FacePlaceholder ph) {
			this.ph = ph;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.mr_add_face_title)
					.setPositiveButton(R.string.mr_add_yes, (dialog, id) -> addFaceListener.onFaceAdded(ph, !ph.wasDetected() ));
			builder.setNegativeButton(R.string.mr_add_no, (dialog, id) -> {
				dismiss();
			});
			return builder.create();
		}

        public void setFace(FaceSelector.ClickableFace clickableFace) {
        }
    }

    /**
     * Both buttons call into the host, which must be a ModelReleaseActivity or the cast throws
     * ClassCastException.
     */
    public static class AllAddedDialogFragment extends DialogFragment {

        @Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.mr_all_done_title)
					.setMessage(R.string.mr_all_done_body)
					.setPositiveButton(R.string.mr_all_done,
							(dialog, id) -> ((ModelReleaseActivity) getActivity()).onAllFacesReleased() )
					.setNegativeButton(R.string.mr_all_done_add_more,
							(dialog, id) -> ((ModelReleaseActivity) getActivity()).addMore() );
			return builder.create();
		}

	}
	
	/**
	 * Row 0 (ID card) passes false and row 1 (manual) passes true to onManualOrIDSelected; the
	 * host must be a ModelReleaseActivity.
	 */
	public static class manualOrIDCardDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			CharSequence[] items = new CharSequence[] {
					getString(R.string.model_release_add_model_id_card),
					getString(R.string.model_release_add_model_release_manually),
					getString(R.string.cancel)
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.mr_manual_or_id_card)
			.setItems(items, (dialog, which) -> {
			    switch (which) {
				case 0:
					((ModelReleaseActivity)getActivity()).onManualOrIDSelected(false);
					break;
				case 1:
					((ModelReleaseActivity)getActivity()).onManualOrIDSelected(true);
					break;
				// Index 2, the Cancel row, reports a cancel to the host and closes the dialog.
				default:
					((ModelReleaseActivity) getActivity()).onFaceAddCanceled();
					dismiss();
			    }
			});
			return builder.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			((ModelReleaseActivity)getActivity()).onFaceAddCanceled();
		}
		
	}

	public static class UnauthorizedRequestFragment extends DialogFragment {
		private ScoopWebViewClient client;
		public void setClient(ScoopWebViewClient scoopWebViewClient) {
			client = scoopWebViewClient;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.unauthorized_title);
			// Logs out through the host activity, as the other logout starts do.
			builder.setNegativeButton(R.string.unauthorized_relogin, (dialog, which)-> {
				dismiss();
				((OnLogoutInteractionListener) getActivity()).onLogoutInteraction();
			});
			return builder.create();
		}
	}

	/**
	 * Continue only closes the dialog, while cancel finishes the host so that its caller receives
	 * a cancelled result.
	 */
	public static class CancelMRActivityDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.mr_activity_cancel_title)
					.setMessage(R.string.mr_activity_cancel_text)
					.setPositiveButton(R.string.mr_activity_cancel_do_continue, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dismiss();
						}
					})
					.setNegativeButton(R.string.mr_activity_cancel_do_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The result must be set before finish() for the caller to receive
							// RESULT_CANCELED.
							getActivity().setResult(Activity.RESULT_CANCELED);
							getActivity().finish();
						}
					});
			return builder.create();
		}
	}
}
