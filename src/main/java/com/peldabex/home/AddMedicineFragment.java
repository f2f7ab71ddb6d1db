/*
 * Dialog form for entering or editing one medicine. It collects a name, a dose frequency from a
 * spinner, exactly that many of four timing check boxes, and a start and end day picked from
 * Caldroid calendars. The arguments decide the mode: "add" pre-fills the start as the passed day
 * and the end as the next day, and any other type restores every field from the same arguments.
 * checkedTimingCount, kept by the check box listeners, feeds updateTimingBoxes, which greys the
 * unchecked boxes once the chosen count is reached, and hasValidTimingSelection, which gates
 * submit. On submit the values go back in a Bundle to the hosting AddPrescriptionActivity.
 */
package com.peldabex.home;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldabex.R;
import com.peldabex.commonui.EpilepsyEditText;
import com.peldabex.commonui.FullLengthButton;
import com.peldabex.util.AppUtils;
import com.peldabex.util.FontUtils;
import com.peldabex.util.Logger;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AddMedicineFragment extends DialogFragment implements View.OnClickListener {
	
	private final String logTag = "AddMedicineFragment";
	
	private FullLengthButton submitButton;
	private EpilepsyEditText medicineNameInput;
	
	private Spinner doseSpinner;
	/**
	 * Labels from R.array.doses_array. Their order must match doseStringToIndex, because that
	 * index is used both as a spinner position and as an array slot.
	 */
	private String[] dosesArray;
	/**
	 * Label of the current spinner choice, starting as the first entry. updateTimingBoxes and
	 * hasValidTimingSelection compare it as text, in English or Hindi.
	 */
	private String doseValue;
	
	/**
	 * Filled in onCreateView in the order morning, afternoon, evening, night.
	 * populateFromArguments indexes it through AppUtils.getTimingIndex, and submitMedicine emits
	 * timings in this same order.
	 */
	private List<CheckBox> timingCheckBoxes;
	
	private EpilepsyEditText startDateInput;
	private EpilepsyEditText endDateInput;
	/**
	 * Day passed in the "startDate" argument, in milliseconds. It is the earliest day either
	 * calendar allows, and in add mode it is also the initial start day.
	 */
	private long startDateMillis;
	/**
	 * Holds only the most recently opened calendar; both date listeners dismiss through this
	 * field.
	 */
	private CaldroidFragment caldroidDialog;
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();
	/**
	 * Stored forms built by AppUtils.buildDateString and parsed back with parseIsoDate on submit;
	 * the input fields show the separate formatDate text.
	 */
	private String startDate, endDate;
	/**
	 * Selectors passed to showCaldroidDialog to choose which date is edited.
	 */
	private final int startIndex = 0;
	private final int endIndex = 1;
	
	/**
	 * Number of ticked timing boxes, changed only by the four check box listeners, including when
	 * code ticks or clears the boxes.
	 */
	private int checkedTimingCount = 0;
	/**
	 * "add" for a new medicine; any other value is treated as editing an existing one.
	 */
	private String actionType;
	
	// Set while filling the form for editing, so the next spinner selection keeps the restored check boxes
	private boolean suppressDoseListener = false;
	
	public AddMedicineFragment() {
		timingCheckBoxes = new ArrayList<CheckBox>();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Requests that the soft keyboard be shown when the dialog window opens.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment needs its arguments set before creation; a missing "startDate" reads as 0
		// from getLong.
		startDateMillis = getArguments().getLong("startDate");
		actionType = getArguments().getString("type");
		Logger.log(logTag, "getArguments " + getArguments());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.add_medicine_layout, null);
		
		medicineNameInput = (EpilepsyEditText) rootView.findViewById(R.id.medicineName);
		
		TextView doseLabel = (TextView) rootView.findViewById(R.id.doseLabel);
		doseLabel.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), FontUtils.robotoMediumPath));
		doseSpinner = (Spinner) rootView.findViewById(R.id.doseSpinner);

		dosesArray = getResources().getStringArray(R.array.doses_array);
		// Matches the spinner's initial position 0 until a selection callback or
		// populateFromArguments changes it.
		doseValue = dosesArray[0];
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), android.R.layout.simple_spinner_item, dosesArray);
		adapter.setDropDownViewResource(R.layout.spinner_list_item);
		doseSpinner.setAdapter(adapter);
		
		doseSpinner.setOnItemSelectedListener(doseSelectedListener);

		CheckBox morningCB = (CheckBox) rootView.findViewById(R.id.morningCB);
		// Each of the four listeners keeps checkedTimingCount in step with its box and then
		// re-applies the limit for the current dose. They also fire when code calls setChecked
		// with a changed state, as during restore or reset.
		morningCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
					checkedTimingCount++;
				} else {
					checkedTimingCount--;
				}
				
				updateTimingBoxes();
			}
		});
		
		CheckBox afternoonCB = (CheckBox) rootView.findViewById(R.id.afternoonCB);
		afternoonCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
					checkedTimingCount++;
				} else {
					checkedTimingCount--;
				}
				
				updateTimingBoxes();
			}
		});
		
		CheckBox eveningCB = (CheckBox) rootView.findViewById(R.id.eveningCB);
		eveningCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
					checkedTimingCount++;
				} else {
					checkedTimingCount--;
				}
				
				updateTimingBoxes();
			}
		});
		
		CheckBox nightCB = (CheckBox) rootView.findViewById(R.id.nightCB);
		nightCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
					checkedTimingCount++;
				} else {
					checkedTimingCount--;
				}

				updateTimingBoxes();
			}
		});
		
		// This order is the index order used by AppUtils.getTimingIndex lookups and by the
		// submitted timing list.
		timingCheckBoxes.add(morningCB);
		timingCheckBoxes.add(afternoonCB);
		timingCheckBoxes.add(eveningCB);
		timingCheckBoxes.add(nightCB);
		
		TextView startDateLabel = (TextView) rootView.findViewById(R.id.doseStartDateLabel);
		startDateLabel.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), FontUtils.robotoMediumPath));
		startDateInput = (EpilepsyEditText) rootView.findViewById(R.id.doseStartDateValue);
		
		TextView endDateLabel = (TextView) rootView.findViewById(R.id.doseEndDateLabel);
		endDateLabel.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), FontUtils.robotoMediumPath));
		endDateInput = (EpilepsyEditText) rootView.findViewById(R.id.doseEndDateValue);

		startDateInput.setOnClickListener(this);
		endDateInput.setOnClickListener(this);
		
		// Add mode example: a startDateMillis on day 10 gives start day 10 and end day 11, so the
		// default range already passes the date check on submit.
		if (actionType.equals("add")) {
			startCalendar.setTimeInMillis(startDateMillis);
			endCalendar.setTimeInMillis(startDateMillis);
			endCalendar.add(Calendar.DAY_OF_MONTH, 1);
			
			startDate = AppUtils.buildDateString(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
			endDate = AppUtils.buildDateString(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
			startDateInput.setText(AppUtils.formatDate(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)));
			endDateInput.setText(AppUtils.formatDate(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH)));
			
		} else {
			// Must run after every view above is found and the boxes are in timingCheckBoxes,
			// since it fills them directly.
			populateFromArguments(getArguments());
		}
		
		submitButton = (FullLengthButton) rootView.findViewById(R.id.submit);
		submitButton.setOnClickListener(this);
		
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	        case R.id.submit:
	        	// Checks run in order and stop at the first failure. A blank name shows an inline
	        	// error; a timing count that differs from the dose count, or a start after the
	        	// end, each show a toast. Equal start and end days pass, because only a strictly
	        	// later start is rejected.
	        	if (AppUtils.isNullOrBlank(medicineNameInput.getText().toString())) {
	        		medicineNameInput.setError(getString(R.string.error_no_medicine_name));
	        	} else if (!hasValidTimingSelection()) {
	        		Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_no_dose_timing), Toast.LENGTH_SHORT).show();
	        	} else if (AppUtils.parseIsoDate(startDate).getTime() > AppUtils.parseIsoDate(endDate).getTime()) {
	        		Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_medicine_date), Toast.LENGTH_SHORT).show();
	        	} else {
	        		submitMedicine();
	        	}
	        	
	        	break;
	        case R.id.doseStartDateValue:
	        	showCaldroidDialog(startIndex);
	        	break;
	        case R.id.doseEndDateValue:
	        	showCaldroidDialog(endIndex);
	        	break;
		}
	}
	
	public void showCaldroidDialog(int dateType) {

		if (dateType == startIndex) {
			// Calendar.MONTH is zero-based, so 1 is added to the month passed to Caldroid; the
			// calendar opens on the month of the current start date.
			caldroidDialog = CaldroidFragment.newInstance(null, startCalendar
					.get(Calendar.MONTH) + 1, startCalendar.get(Calendar.YEAR));
			caldroidDialog.setCaldroidListener(startDateListener);
			
			// Both pickers use the argument day as their minimum, so an end day earlier than the
			// chosen start can still be picked here and is rejected only on submit.
			caldroidDialog.setMinDate(new Date(startDateMillis));
			// Giving the same from and to date highlights just the current day.
			caldroidDialog.setSelectedDates(new Date(startCalendar.getTimeInMillis()), new Date(startCalendar.getTimeInMillis()));
			
			caldroidDialog.show(getActivity().getSupportFragmentManager(),
					"CALDROID_DIALOG_FRAGMENT");
		} else if (dateType == endIndex) {
			caldroidDialog = CaldroidFragment.newInstance(null, endCalendar
					.get(Calendar.MONTH) + 1, endCalendar.get(Calendar.YEAR));
			caldroidDialog.setCaldroidListener(endDateListener);
			
			caldroidDialog.setMinDate(new Date(startDateMillis));
			caldroidDialog.setSelectedDates(new Date(endCalendar.getTimeInMillis()), new Date(endCalendar.getTimeInMillis()));
			
			caldroidDialog.show(getActivity().getSupportFragmentManager(),
					"CALDROID_DIALOG_FRAGMENT");
		}

	}
	
	/**
	 * Runs on the initial layout and on each user change. Normally it unticks and enables every
	 * box, and their listeners bring checkedTimingCount back to 0. While suppressDoseListener is
	 * set, one callback skips the reset and clears the flag, so the boxes restored by
	 * populateFromArguments survive.
	 */
	AdapterView.OnItemSelectedListener doseSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	
        	((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.grey_text));
        	
        	doseValue = parent.getItemAtPosition(position).toString();
			Logger.log(logTag, "doseListener dosesValue " + doseValue);
			
        	if (suppressDoseListener) {
        		suppressDoseListener = !suppressDoseListener;
        	} else {
        		for (CheckBox cb : timingCheckBoxes) {
        			cb.setEnabled(true);
        			cb.setChecked(false);
        		}
			}
        	
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
	};

	/**
	 * Example: with "2 Times Daily", ticking a second box makes the count 2 and greys the other
	 * two; unticking one drops the count to 1 and enables all four again. A doseValue that matches
	 * no case leaves the boxes unchanged.
	 */
	private void updateTimingBoxes() {

		Logger.log(logTag, "dosesValue " + doseValue);
		Logger.log(logTag, "checkCounter " + checkedTimingCount);
		
		switch (doseValue) {	
			case "1 Time Daily":
			case "दिन में एक बार":
				if (checkedTimingCount == 1) {
					disableUncheckedTimingBoxes();
				} else {
					enableAllTimingBoxes();
				}
				
				break;
			case "2 Times Daily":
			case "दिन में दो बार":
				if (checkedTimingCount == 2) {
					disableUncheckedTimingBoxes();
				} else {
					enableAllTimingBoxes();
				}
				
				break;
			case "3 Times Daily":
			case "दिन में तीन बार":
				if (checkedTimingCount == 3) {
					disableUncheckedTimingBoxes();
				} else {
					enableAllTimingBoxes();
				}
				
				break;
			case "4 Times Daily":
			case "दिन में चार बार":
				if (checkedTimingCount == 4) {
					disableUncheckedTimingBoxes();
				} else {
					enableAllTimingBoxes();
				}
				
				break;
			default:
				break;
		}
	}
	
	private void enableAllTimingBoxes() {
		for (CheckBox cb : timingCheckBoxes) {
			cb.setEnabled(true);
			cb.setTextColor(getResources().getColor(R.color.black));
		}
	}
	
	/**
	 * Ticked boxes stay enabled so the user can still untick one and free a slot.
	 */
	private void disableUncheckedTimingBoxes() {
		for (CheckBox cb : timingCheckBoxes) {
			if (!cb.isChecked()) {
				cb.setEnabled(false);
				cb.setTextColor(getResources().getColor(R.color.grey_text));
			}
		}
	}

	final CaldroidListener startDateListener = new CaldroidListener() {

		@Override
		public void onSelectDate(Date date, View view) {
			caldroidDialog.dismiss();
			// The picked date replaces the start, and both the display text and the stored string
			// are rebuilt from it.
			startCalendar.setTime(date);
			startDateInput.setText(AppUtils.formatDate(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)));
			startDate = AppUtils.buildDateString(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
		}

		@Override
		public void onChangeMonth(int month, int year) {
		}

		@Override
		public void onLongClickDate(Date date, View view) {
		}

		@Override
		public void onCaldroidViewCreated() {
		}

	};

	final CaldroidListener endDateListener = new CaldroidListener() {

		@Override
		public void onSelectDate(Date date, View view) {
			caldroidDialog.dismiss();
			// Same as the start listener, but for the end date.
			endCalendar.setTime(date);
			endDateInput.setText(AppUtils.formatDate(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH)));
			endDate = AppUtils.buildDateString(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
		}

		@Override
		public void onChangeMonth(int month, int year) {
		}

		@Override
		public void onLongClickDate(Date date, View view) {
		}

		@Override
		public void onCaldroidViewCreated() {
		}

	};
	
	/**
	 * Returns true only when the number of ticked boxes equals the dose count, e.g. 3 ticks for "3
	 * Times Daily". Any unmatched doseValue returns false, which blocks submit.
	 */
	private boolean hasValidTimingSelection() {
		switch (doseValue) {	
			case "1 Time Daily":
			case "दिन में एक बार":
				if (checkedTimingCount == 1) {
					return true;
				}
				
				break;
			case "2 Times Daily":
			case "दिन में दो बार":
				if (checkedTimingCount == 2) {
					return true;
				}
				
				break;
			case "3 Times Daily":
			case "दिन में तीन बार":
				if (checkedTimingCount == 3) {
					return true;
				}
				
				break;
			case "4 Times Daily":
			case "दिन में चार बार":
				if (checkedTimingCount == 4) {
					return true;
				}
				
				break;
			default:
				break;
		}
		
		return false;
	}
	
	/**
	 * Maps a dose label in either language to its spinner position; unknown labels fall back to 0,
	 * the first entry.
	 */
	private int doseStringToIndex(String doseString) {

		switch (doseString) {
			case "1 Time Daily":
			case "दिन में एक बार":
				return 0;
			case "2 Times Daily":
			case "दिन में दो बार":
				return 1;
			case "3 Times Daily":
			case "दिन में तीन बार":
				return 2;
			case "4 Times Daily":
			case "दिन में चार बार":
				return 3;
			default:
				return 0;
		}
		
	}

	/**
	 * Bundle keys: medicineName, doses (the label text), doseTiming (texts of the ticked boxes in
	 * list order), and medicineStartDate and medicineEndDate (the stored date strings). The host
	 * activity must be an AddPrescriptionActivity for the casts below.
	 */
	private void submitMedicine() {
		Bundle data = new Bundle();
		data.putString("medicineName", medicineNameInput.getText().toString());
		data.putString("doses", doseValue);
		
		ArrayList<String> timingArray = new ArrayList<String>();
		for (CheckBox timingCheckBox : timingCheckBoxes) {
			if (timingCheckBox.isChecked()) {
				timingArray.add(timingCheckBox.getText().toString());
			}
		}
		data.putStringArrayList("doseTiming", timingArray);
		
		data.putString("medicineStartDate", startDate);
		data.putString("medicineEndDate", endDate);

		if (actionType.equals("add")) {
			((AddPrescriptionActivity) getActivity()).addMedicine(data);
		} else {
			// Edit mode passes back the itemIndex it was opened with, so the host can replace that
			// entry.
			data.putInt("itemIndex", getArguments().getInt("itemIndex"));
			((AddPrescriptionActivity) getActivity()).editMedicine(data);
		}
		
		// The dialog closes only after the host has received the data.
		dismiss();
	}
	
	private void populateFromArguments(Bundle bundle) {
		// Set first so that the spinner's next selection callback keeps the boxes ticked below
		// instead of clearing them.
		suppressDoseListener = true;
		
		Logger.log(logTag, "bundle " + bundle);
		
		medicineNameInput.setText(bundle.getString("medicineName"));
		medicineNameInput.setSelection(bundle.getString("medicineName").length());
		
		// Index 0 needs no change, because the spinner already starts there and doseValue already
		// holds dosesArray[0]. The length check covers a doses array shorter than four entries.
		int dosesIndex = doseStringToIndex(bundle.getString("doses"));
		
		if (dosesIndex != 0 && dosesIndex < dosesArray.length) {
			doseSpinner.setSelection(dosesIndex);
			doseValue = dosesArray[dosesIndex];
		}
		
		Logger.log(logTag, "dosesIndex " + dosesIndex);
		Logger.log(logTag, "dosesValue " + doseValue);

		// doseValue is set before ticking, so each tick's listener applies the right limit. For
		// example, with dose 2 and morning and night restored, the count goes 1 then 2 and
		// afternoon and evening are greyed.
		for (String timing : bundle.getStringArrayList("doseTiming")) {
			timingCheckBoxes.get(AppUtils.getTimingIndex(timing)).setChecked(true);
		}
		
		String startDateString = bundle.getString("medicineStartDate");
		// The saved date strings are parsed here, and then the stored and displayed forms are both
		// rebuilt from the calendars, as in add mode.
		startCalendar.setTimeInMillis(AppUtils.parseIsoDate(startDateString).getTime());
		
		String endDateString = bundle.getString("medicineEndDate");
		endCalendar.setTimeInMillis(AppUtils.parseIsoDate(endDateString).getTime());

		startDate = AppUtils.buildDateString(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
		startDateInput.setText(AppUtils.formatDate(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)));
		
		endDate = AppUtils.buildDateString(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
		endDateInput.setText(AppUtils.formatDate(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH)));
	}

}
