/*
 * Lists the messages from MessagesService and keeps the list current. showMessages reloads
 * everything from the service, and the fragment observes the service from onStart to onStop, so
 * each notification reloads it again. showMessages uses adapter and availableText, which
 * onViewCreated sets, so it can only run after the view exists. A row tap goes to onItemClick,
 * which marks the message read through the service and may start MessageImageActivity with the
 * picture's path.
 */
package com.nordenia.stencil.lib.ui.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.suggestions.SuggestionsDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;

import java.io.File;
import java.text.DateFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The inbox: the messages of the messages feed, unread ones in their own colour. A tap marks the
 * message read and, when it carries a picture that is not hidden, opens the picture. The action
 * bar's button opens the suggestions dialog.
 */
public class MessagesFragment extends BaseFragment implements Observer, AdapterView.OnItemClickListener {

	@Inject
	private MessagesService messagesService;

	/**
	 * Set in onViewCreated and null before it, which update checks.
	 */
	private MessagesAdapter adapter;
	/**
	 * Visible only while the list is empty.
	 */
	private TextView availableText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_messages, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		availableText = (TextView) view.findViewById(R.id.stencil__messages_available_text);
		ListView list = (ListView) view.findViewById(R.id.stencil__messages_main_list);
		adapter = new MessagesAdapter(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// The button's listener shows a new SuggestionsDialogFragment on each click, with no tag.
		ActionBarCustomizationUtil.makeActionBar(getString(R.string.stencil__item_messages),
				getString(R.string.stencil__suggestions_suggestions), 0, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new SuggestionsDialogFragment().show(getFragmentManager(), null);
					}
				}, getActivity());
		// Fills the list at once; later reloads come only through update.
		showMessages();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Observes only while started, so a stopped fragment gets no updates; onStop undoes this.
		messagesService.registerObserver(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		messagesService.unregisterObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Guards against a notification that arrives before onViewCreated has built the adapter,
		// where showMessages would use null fields.
		if (adapter != null) {
			showMessages();
		}
	}

	/**
	 * Replaces the whole list with the service's current messages rather than merging. With 0
	 * messages the empty text shows; with 3 it is gone.
	 */
	private void showMessages() {
		List<Messages> messages = messagesService.getMessages();
		adapter.clear();
		adapter.addAll(messages);
		availableText.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the adapter directly, which holds as long as the list has no header
		// views.
		Messages message = adapter.getItem(position);
		// Marks it read before any picture opens; the row shows the read colour only after the
		// service notifies and the list reloads.
		messagesService.setAsReaded(message.getId());
		String image = message.getImagePath();
		// Opens the picture only when it is not hidden, has a path, and that path is an existing
		// regular file; a path to a deleted file just marks the message read.
		if (!message.isHiddenImage() && image != null && new File(image).isFile()) {
			Intent intent = new Intent(getActivity(), MessageImageActivity.class);
			intent.putExtra(MessageImageActivity.EXTRA_PATH, image);
			startActivity(intent);
		}
	}

	private static class MessagesAdapter extends ArrayAdapter<Messages> {

		private final LayoutInflater inflater;
		/**
		 * The device locale's default date style, made once per adapter.
		 */
		private final DateFormat dateFormat = DateFormat.getDateInstance();

		MessagesAdapter(Context context) {
			super(context, 0);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when given; every field below is set again, so nothing from an
			// earlier message stays.
			View row = convertView != null ? convertView
					: inflater.inflate(R.layout.stencil__item_message, parent, false);
			Messages message = getItem(position);
			TextView title = (TextView) row.findViewById(R.id.stencil__message_item_title);
			title.setText(message.getTitle());
			title.setTextColor(getContext().getResources().getColor(
					message.isReaded() ? R.color.stencil__item_read : R.color.stencil__item_unread));
			((TextView) row.findViewById(R.id.stencil__message_item_text)).setText(message.getBody());
			((TextView) row.findViewById(R.id.stencil__message_item_author)).setText(message.getAuthor());
			((TextView) row.findViewById(R.id.stencil__message_item_date)).setText(
					message.getCreationDate() == null ? "" : dateFormat.format(message.getCreationDate()));
			ImageView avatar = (ImageView) row.findViewById(R.id.stencil__message_avatar);
			String avatarPath = message.getAvatarPath();
			// Without a path or file the messages drawable is shown, which also replaces any
			// avatar a recycled row still held.
			if (avatarPath != null && new File(avatarPath).isFile()) {
				ImageLoader.loadBitmap(getContext().getResources(), avatarPath, avatar);
			} else {
				avatar.setImageResource(R.drawable.messages);
			}
			return row;
		}
	}
}
