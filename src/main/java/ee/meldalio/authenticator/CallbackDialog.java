/*
 * Builds a modal dialog from one server login step held in a JSON state object: an optional title
 * from "header" and one widget per entry in the "callbacks" array. Button choices and typed text
 * are written straight back into each callback's JSON, so the state already holds the answer when
 * the dialog closes. Closing it through dismiss wakes one thread waiting on the state object's
 * monitor. cancel first cancels the owning task, so that waiter ends through its interrupt.
 */
package ee.meldalio.authenticator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CallbackDialog extends AlertDialog {
	private static final String TAG = CallbackDialog.class.getSimpleName();

	/**
	 * First input field that starts empty; show() gives it focus.
	 */
	private View viewToFocus = null;
	private final JSONObject state;
	private final LoginMethodFragment.AuthenticationTask task;
	private static final String NUMBER_SIGN = "#";

	public CallbackDialog(Context ctx, final JSONObject state, final LoginMethodFragment.AuthenticationTask task) {
		super(ctx, 0);
		setCancelable(true);
		// Back still cancels, but a stray touch outside the dialog does not.
		setCanceledOnTouchOutside(false);
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "CallbackDialog onCancel");
				dialog.dismiss();
			}
		});
		this.state = state;
		this.task = task;

		boolean hasButtons = false;
		LinearLayout view = new LinearLayout(ctx);
		view.setOrientation(LinearLayout.VERTICAL);
		try {
			String header = state.getString("header");
			// A header that starts or ends with "#" is not shown, so "Login" gets a title and
			// "#step2" does not.
			if (!(header.startsWith(NUMBER_SIGN) || header.endsWith(NUMBER_SIGN))) {
				TextView title = new TextView(ctx);
				title.setText(Html.fromHtml(header));
				title.setTextAppearance(ctx, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
				view.addView(title);
			}
			JSONArray callbacks = state.getJSONArray("callbacks");
			for (int i = 0; i < callbacks.length(); i++) {
				final JSONObject cb = callbacks.getJSONObject(i);
				Log.d(TAG, cb.toString(4));

				switch (cb.getString("type")) {
					case "ConfirmationCallback": {
						List<String> options = JSONUtils.getCallbackOutputValueList(cb, "options");
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// button ids count down from -1 (positive), map them back to the option index
								int indexToSet = -1 - which;
								Log.d(TAG, "CallbackDialog indexToSet: " + indexToSet);
								JSONUtils.setCallbackInputValueInt(cb, indexToSet);
							}
						};
						// Options map to button ids -1, -2, -3 (positive, negative, neutral), so
						// choosing the second option gives which = -2 and index -1 - (-2) = 1.
						for (int b = 0, optionsSize = options.size(); b < optionsSize; b++) {
							setButton(Dialog.BUTTON_POSITIVE - b, options.get(b), listener);
						}
						// Marks that a choice button exists, so no default button is added below.
						hasButtons = true;
						break;
					}
					case "TextOutputCallback": {
						String message = JSONUtils.getCallbackOutputValueString(cb, "message");
						TextView tv = new TextView(ctx);
						tv.setText(message);
						view.addView(tv);
						break;
					}
					case "PasswordCallback":
					case "NameCallback": {
						final boolean passwordMode = "PasswordCallback".equals(cb.getString("type"));
						String prompt = JSONUtils.getCallbackOutputValueString(cb, "prompt");
						LinearLayout row = new LinearLayout(ctx);
						row.setOrientation(LinearLayout.VERTICAL);
						row.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
						TextView pv = new TextView(ctx);
						pv.setText(prompt);
						row.addView(pv);
						EditText inputView = new EditText(ctx);
						if (passwordMode) {
							inputView.setTransformationMethod(new PasswordTransformationMethod());
						}
						// Pre-fills the field with the callback's current input value.
						final String value = JSONUtils.getCallbackInputValue(cb);
						inputView.setText(value);
						inputView.setMaxLines(1);
						inputView.setMinEms(20);
						inputView.setMaxEms(20);
						inputView.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {

							}

							@Override
							public void afterTextChanged(Editable s) {
								// Every edit rewrites the callback's input, so the JSON holds the
								// latest text whenever the dialog closes.
								JSONUtils.setCallbackInputValue(cb, s.toString());
							}
						});
						// focus the first empty textbox
						if (viewToFocus == null && TextUtils.isEmpty(value)) {
							viewToFocus = inputView;
						}
						row.addView(inputView);
						view.addView(row);
						break;
					}
					default: {
						// Unknown callback types get no widget, and their JSON is left as it was.
						Log.e(TAG, "unprocessed callback: " + cb);
						break;
					}
				}
			}
			if (!hasButtons) {
				// With no ConfirmationCallback a single default button is added; its null listener
				// means a click only closes the dialog, which reaches dismiss().
				setButton(Dialog.BUTTON_POSITIVE, ctx.getString(R.string.sso_callback_dialog_default_button), (OnClickListener)null);
			}
		}
		catch (JSONException jex) {
			Log.e(TAG, "Parse error?", jex);
			// A malformed state makes the constructor throw, so no dialog is built.
			throw new RuntimeException("Failed to process callbacks?", jex);
		}
		setView(view);
	}

	@Override
	public void cancel() {
		// The task is cancelled before super.cancel() calls dismiss(), so dismiss() leaves the
		// thread waiting on state to its interrupt, and it ends as cancelled instead of sending the
		// answer.
		task.cancel(true);
		super.cancel();
	}

	@Override
	public void dismiss() {
		Log.d(TAG, "CallbackDialog dismiss");
		super.dismiss();
		// notify() requires holding state's monitor; it wakes one waiter, after the dialog is
		// already dismissed. A cancelled task's waiter is left to its interrupt: a notify could
		// win over it and let the thread send the answer.
		if (!task.isCancelled()) {
			synchronized (state) {
				state.notify();
			}
		}
	}

	@Override
	public void show() {
		Log.d(TAG, "CallbackDialog show");
		super.show();
		if (viewToFocus != null) {
			// Focus is requested after super.show() so the field is already in a showing window.
			viewToFocus.requestFocus();
		}
	}
}
