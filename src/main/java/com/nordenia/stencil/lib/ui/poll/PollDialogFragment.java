/*
 * Reads one poll from PollsService in onCreate and builds its options in onViewCreated, keeping
 * the created views in checks and answers for the vote. checkListener redraws a box's check state
 * and, for single choice, unchecks the others. onClick either marks the poll read and closes, or
 * collects the checked option ids plus the texts of checked options and hands them to
 * AnswerPollTask. That task calls answerPoll on a background thread and closes the dialog only
 * when it reports success.
 */
package com.nordenia.stencil.lib.ui.poll;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.polls.PollsService;
import com.nordenia.stencil.lib.core.polls.entity.Poll;
import com.nordenia.stencil.lib.core.polls.entity.PollOption;
import com.nordenia.stencil.lib.core.polls.entity.PollOptionAnswer;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import roboguice.fragment.RoboDialogFragment;

/**
 * Shows the oldest open poll: its subject and body, then one row per option in sequence order. A
 * poll with multipleChoice 1 takes several options, otherwise checking one unchecks the others;
 * an option with showTextBox takes a free-text answer. Vote sends the answer (which marks the poll
 * read); Close marks it read without answering, so it is not shown again.
 */
public class PollDialogFragment extends RoboDialogFragment implements View.OnClickListener {

	/**
	 * Option backgrounds cycle by display index: the 16th option (i = 15) takes the first again,
	 * since 15 % 15 = 0.
	 */
	private static final int[] ANSWER_BACKGROUNDS = { R.drawable.stencil__poll_answer_bkg_01,
			R.drawable.stencil__poll_answer_bkg_02, R.drawable.stencil__poll_answer_bkg_03,
			R.drawable.stencil__poll_answer_bkg_04, R.drawable.stencil__poll_answer_bkg_05,
			R.drawable.stencil__poll_answer_bkg_06, R.drawable.stencil__poll_answer_bkg_07,
			R.drawable.stencil__poll_answer_bkg_08, R.drawable.stencil__poll_answer_bkg_09,
			R.drawable.stencil__poll_answer_bkg_10, R.drawable.stencil__poll_answer_bkg_11,
			R.drawable.stencil__poll_answer_bkg_12, R.drawable.stencil__poll_answer_bkg_13,
			R.drawable.stencil__poll_answer_bkg_14, R.drawable.stencil__poll_answer_bkg_15 };

	@Inject
	private PollsService pollsService;

	private Poll poll;
	private Button voteBtn;
	private Button closeBtn;
	/**
	 * checks holds every option's box in display order; answers holds only options with a text
	 * box, each tagged with its PollOption like the boxes.
	 */
	private final List<CheckBox> checks = new ArrayList<CheckBox>();
	private final List<EditText> answers = new ArrayList<EditText>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
		// Back and outside touches don't close it, so Vote or Close is the only way out.
		setCancelable(false);
		// Read on each creation and may be null, which onViewCreated handles.
		poll = pollsService.findPolls();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__dialogfragment_polls, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		voteBtn = (Button) view.findViewById(R.id.stencil__poll_buttonvote);
		closeBtn = (Button) view.findViewById(R.id.stencil__poll_buttonclose);
		voteBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
		if (poll == null) {
			// Answered meanwhile (the dialog is recreated): nothing left to show.
			dismiss();
			return;
		}
		((TextView) view.findViewById(R.id.stencil__poll_textbody)).setText(poll.subject + "\n\n" + poll.body);

		// Sorts a copy so poll.options keeps its own order; the comparator gives ascending
		// sequence, e.g. 3 before 7 since 3 - 7 is negative.
		List<PollOption> options = new ArrayList<PollOption>(poll.options);
		Collections.sort(options, new Comparator<PollOption>() {
			@Override
			public int compare(PollOption o1, PollOption o2) {
				return o1.sequence - o2.sequence;
			}
		});
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.stencil__poll_layout);
		for (int i = 0; i < options.size(); i++) {
			PollOption option = options.get(i);
			CheckBox check = new CheckBox(getActivity());
			check.setText(option.body);
			check.setTextAppearance(getActivity(), R.style.Stencil_Polls_Text);
			check.setButtonDrawable(R.drawable.polls_checkoff);
			// Cycles through the backgrounds, so any number of options gets one.
			check.setBackgroundResource(ANSWER_BACKGROUNDS[i % ANSWER_BACKGROUNDS.length]);
			// The tag carries the option to onClick, which reads its id from it.
			check.setTag(option);
			check.setOnCheckedChangeListener(checkListener);
			layout.addView(check);
			checks.add(check);
			// The text field goes straight after its option's box in the layout.
			if (option.showTextBox) {
				EditText answer = new EditText(getActivity());
				answer.setTag(option);
				layout.addView(answer);
				answers.add(answer);
			}
		}
	}

	private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			button.setButtonDrawable(isChecked ? R.drawable.polls_checkon : R.drawable.polls_checkoff);
			// Any multipleChoice other than 1 means single choice. Each setChecked(false) calls
			// this listener again with isChecked false, which only resets that box's drawable, so
			// unchecking never cascades.
			if (isChecked && poll.multipleChoice != 1) {
				for (CheckBox other : checks) {
					if (other != button && other.isChecked()) {
						other.setChecked(false);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.equals(closeBtn)) {
			// Closes without sending any answer; marking it read keeps it from being offered
			// again.
			pollsService.markPollAsReaded(poll.id, poll.assetId);
			dismiss();
		} else if (v.equals(voteBtn)) {
			// Ids of the checked options, in display order.
			List<String> optionIds = new ArrayList<String>();
			for (CheckBox check : checks) {
				if (check.isChecked()) {
					optionIds.add(((PollOption) check.getTag()).id);
				}
			}
			// With nothing checked an error alert shows and the poll stays open.
			if (optionIds.isEmpty()) {
				showAlert(getString(R.string.stencil__polls_empty_answwer));
				return;
			}
			List<PollOptionAnswer> optionAnswers = new ArrayList<PollOptionAnswer>();
			// Text is sent only for checked options, so text typed under an unchecked option is
			// dropped; an empty field still gives an answer with an empty body.
			for (EditText answer : answers) {
				String id = ((PollOption) answer.getTag()).id;
				if (optionIds.contains(id)) {
					PollOptionAnswer optionAnswer = new PollOptionAnswer();
					optionAnswer.id = id;
					optionAnswer.body = answer.getText().toString();
					optionAnswers.add(optionAnswer);
				}
			}
			new AnswerPollTask(optionIds, optionAnswers).execute();
		}
	}

	/**
	 * Error dialog with a single OK button, shown over the poll.
	 */
	private void showAlert(String message) {
		DialogFragment alert = MyAlertDialogFragment.newInstance(0, getString(R.string.stencil__dialog_Error),
				message, getString(R.string.stencil__ok), null);
		alert.show(getFragmentManager(), null);
	}

	/**
	 * Sends the answer behind a progress dialog; closes the poll when it went out, else tells the
	 * error and keeps the poll open.
	 */
	private class AnswerPollTask extends AsyncTask<Void, Void, Boolean> {

		private final List<String> optionIds;
		private final List<PollOptionAnswer> optionAnswers;
		private DialogFragment progress;

		AnswerPollTask(List<String> optionIds, List<PollOptionAnswer> optionAnswers) {
			this.optionIds = optionIds;
			this.optionAnswers = optionAnswers;
		}

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__processing));
			progress.show(getFragmentManager(), null);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a background thread, using the poll read in onCreate.
			return pollsService.answerPoll(poll, optionIds, optionAnswers);
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			// dismissAllowingStateLoss avoids the exception a plain dismiss throws if the state
			// was saved while the request ran.
			progress.dismissAllowingStateLoss();
			// On failure the poll stays open so the user can vote again or close.
			if (sent) {
				dismissAllowingStateLoss();
			} else {
				showAlert(getString(R.string.stencil__leapcentralerror));
			}
		}
	}
}
