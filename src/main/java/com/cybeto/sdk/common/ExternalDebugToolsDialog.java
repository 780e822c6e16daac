/*
 * Debug dialog that shows whether the dev backend is on, which backend URL is in use, and a
 * spinner for switching the backend override. A spinner selection counts only after a touch on the
 * spinner: the touch listener sets userSelected, and the selection listener acts on it and then
 * clears it. An accepted choice overrides the backend URL, then asks the publisher, if one was
 * given, to force a configuration refresh with progress toasts, and updates the URL shown.
 */
package com.cybeto.sdk.common;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.DefaultPublisher;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ExternalDebugToolsDialog extends Dialog implements NonObfuscatable {
	static final String TAG = ExternalDebugToolsDialog.class.getSimpleName();
	/**
	 * Names are passed unchanged to Utils.overrideBackendUrl; spinner positions index this list
	 * because the adapter is built from it.
	 */
	List<String> debugBackends = new ArrayList<String>();
	private Spinner backendSpinner;
	/**
	 * Set by any touch on the spinner and cleared after every selection callback, so selections
	 * the spinner fires on its own, such as the initial one after layout, are ignored.
	 */
	Boolean userSelected = false;
	/**
	 * May be null; a selection then only tells the user to restart the app.
	 */
	DefaultPublisher publisher;
	TextView backendUrlView;

	public ExternalDebugToolsDialog(Context context, DefaultPublisher publisher) {
		super(context);
		this.publisher = publisher;
		debugBackends.add("1");
		debugBackends.add("user01");
		debugBackends.add("user02");
		debugBackends.add("user03");
		debugBackends.add("user04");
		debugBackends.add("dev");
		debugBackends.add("dev2");
		debugBackends.add("user05");
		debugBackends.add("user06");
		debugBackends.add("user07");
		debugBackends.add("user08");
		debugBackends.add("user09");
		debugBackends.add("user10");
		debugBackends.add("user11");
		debugBackends.add("user12");
		debugBackends.add("user13");
		debugBackends.add("user14");
		debugBackends.add("sdk");
		debugBackends.add("spock");


		// The list must be filled before this call because the adapter built inside it reads the
		// list.
		setContentView(buildContentView());
	}

	private View buildHeaderView() {
		LinearLayout rootLayout = new LinearLayout(getContext());
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		TextView titleText = new TextView(getContext());
		titleText.setText("Debug tools");
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		LinearLayout.LayoutParams titleTextLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);

		titleTextLayoutParams.gravity = Gravity.CENTER;
		titleTextLayoutParams.setMargins(
				0,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()),
				0,
				0
		);
		titleText.setLayoutParams(titleTextLayoutParams);
		rootLayout.addView(titleText);

		return rootLayout;
	}

	private View buildContentView() {
		// Wraps the column of status text, URL text and spinner in a ScrollView so the column can
		// scroll when it is taller than the dialog.
		ScrollView mainScrollLayout = new ScrollView(getContext());
		mainScrollLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		));
		LinearLayout mainLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams mainLayoutLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);

		mainLayoutLayoutParams.gravity = Gravity.CENTER;
		mainLayout.setLayoutParams(mainLayoutLayoutParams);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainScrollLayout.addView(mainLayout);

		TextView devBackendTextView = new TextView(getContext());
		// The label and the spinner's enabled state follow the same dev-backend check, so the
		// backend can be switched here only when the dev backend is already enabled.
		if (Utils.isDevBackendEnabled(getContext())) {
			devBackendTextView.setText("Dev backend enabled");
		} else {
			devBackendTextView.setText("Dev backend not enabled");
		}
		// 10 dp is converted to pixels using the display density and truncated to int; at density
		// 2.0 it becomes 20 px.
		devBackendTextView.setPadding(
				0,
				0,
				0,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics())
		);
		mainLayout.addView(devBackendTextView);

		backendUrlView = new TextView(getContext());
		// The same call is repeated after each accepted selection so the label shows the new
		// override.
		backendUrlView.setText("Connected to: " + Utils.getBackendUrl(getContext(), "https://dev.backend.example", "https://api.backend.example", 0));
		backendUrlView.setPadding(
				0,
				0,
				0,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics())
		);
		mainLayout.addView(backendUrlView);

		backendSpinner = new Spinner(getContext());
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, debugBackends);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		backendSpinner.setAdapter(spinnerArrayAdapter);
		// Without the touch listener no selection would ever pass the userSelected check.
		backendSpinner.setOnTouchListener(touchListener);
		backendSpinner.setOnItemSelectedListener(itemSelectedListener);
		if (Utils.isDevBackendEnabled(getContext())) {
			backendSpinner.setEnabled(true);
		} else  {
			backendSpinner.setEnabled(false);
		}
		mainLayout.addView(backendSpinner);

		return mainScrollLayout;
	}

	private View.OnClickListener emptyClickListener1 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	private View.OnClickListener emptyClickListener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	private View.OnClickListener emptyClickListener3 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (userSelected) {
				Log.d(TAG, "Selected " + debugBackends.get(position));
				Utils.overrideBackendUrl(
						getContext(),
						debugBackends.get(position)
				);

				if (publisher != null) {
					// Each callback shows a toast; errors use the long duration and include the
					// exception's message.
					publisher.forceRefresheConfiguration(new TaskFeedback<Boolean>() {
						@Override
						public void onStart() {
							Toast.makeText(getContext(), "Start fetching new config", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onCancel() {
							Toast.makeText(getContext(), "Cancel fetching new config", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onResults(Boolean results) {
							Toast.makeText(getContext(), "Fetching new config, result: " + results, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFinish(Boolean result) {
							Toast.makeText(getContext(), "Finish fetching new config, result: " + result, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onError(Exception errorInfo) {
							Toast.makeText(getContext(), MessageFormat.format("Error fetching new config: {0}", errorInfo.getMessage()), Toast.LENGTH_LONG).show();						}
					});
				} else {
					Toast.makeText(getContext(), "In order for the changes to take effect, please restart the app", Toast.LENGTH_SHORT).show();
				}

				backendUrlView.setText("Connected to: " + Utils.getBackendUrl(getContext(), "https://dev.backend.example", "https://api.backend.example", 0));
			}
			// Cleared even when nothing was done, so later selections are ignored until the next
			// touch.
			userSelected = false;

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			userSelected = true;
			// Returning false leaves the touch unconsumed, so the spinner still opens its
			// dropdown.
			return false;
		}
	};

	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		}
	};
}
