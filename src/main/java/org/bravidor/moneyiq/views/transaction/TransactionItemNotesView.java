/*
 * Displays a transaction's tags and notes centered in a block with a separator. They share one
 * line when both fit; otherwise the tags are stacked above the notes. setData fills the views and
 * sets their visibility, onMeasure measures only the visible ones and stores their combined height
 * in contentHeight, and onLayout reuses that value to center the content vertically, so layout
 * depends on the preceding measure pass.
 */
package org.bravidor.moneyiq.views.transaction;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bc.ListType;
import bc.SelectionState;
import bc.Tag;
import bc.Transaction;

import fc.DimenHelper;
import fc.Drawing;
import fc.IconUtils;
import fc.Preferences;
import fc.Strings;

import java.util.ArrayList;

import nc.TagsView;

import org.bravidor.moneyiq.R;

public class TransactionItemNotesView extends ViewGroup {

	/**
	 * Height of the visible tags and notes as computed in the last onMeasure; onLayout reads it.
	 */
	private int contentHeight;
	private TagsView tagsView;
	private TextView notesView;
	private ImageView separatorView;

	public TransactionItemNotesView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TransactionItemNotesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	void initViews() {
		Drawing.setPaddings(this, ListType.theme().paddingLeft, ListType.theme().paddingTop, ListType.theme().paddingRight, ListType.theme().defaultValue);

		notesView = new TextView(getContext());
		DimenHelper.applyTextStyle(notesView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, ListType.ThemeTextStyle.LIST_COMMENT_AS_TITLE, IconUtils.fontFromArray(R.array.list_value));
		notesView.setEllipsize(TextUtils.TruncateAt.END);
		// No line cap, so the notes wrap to as many lines as they need.
		notesView.setMaxLines(Integer.MAX_VALUE);
		notesView.setTextColor(ListType.theme().textColor);
		notesView.setHintTextColor(ListType.theme().hintColor);
		addView(notesView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		tagsView = new TagsView(getContext());
		DimenHelper.applyTextStyleWithColor(tagsView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, ListType.ThemeTextStyle.NAV_LIST_TITLE, 0);
		tagsView.setMaxLines(Integer.MAX_VALUE);
		tagsView.setTagsPaddingVertical(DimenHelper.dp[8]);
		tagsView.setTagsPaddingHorizontal(DimenHelper.dp[8]);
		tagsView.setTagsUppercase(Preferences.getBool(ListType.Option.TAGS_UPPERCASE));
		tagsView.setTagsBackground(ListType.theme().tagsBackground);
		tagsView.setTagsTextColor(ListType.theme().textColor);
		addView(tagsView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		separatorView = new ImageView(getContext());
		separatorView.setScaleType(ImageView.ScaleType.FIT_XY);
		separatorView.setImageDrawable(IconUtils.drawable(R.drawable.list_separator));
		separatorView.setPadding(0, 0, 0, 0);
		addView(separatorView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// width_space is the width minus dp[16] on each side: for example, a width of 1000 with
		// dp[16] of 40 gives 920. baseline is the top offset that centers contentHeight: a height
		// of 200 with content of 120 gives 40.
		int width = r - l;
		int height = b - t;
		boolean notes = notesView.getVisibility() == VISIBLE;
		boolean tags = tagsView.getVisibility() == VISIBLE;
		int center = DimenHelper.dp[16];
		int width_space = width - DimenHelper.dp[16] - center;
		int baseline = (height - contentHeight) >> 1;

		// RTL anchors the tags at the right inset. If both views fit, the notes go to the tags'
		// left with a dp[8] gap, centered on the tags' vertical middle; otherwise they go below
		// the tags.
		if (Strings.isRtl()) {
			if (notes && tags) {
				DimenHelper.layoutView(tagsView, width - center, baseline, 1);
				if (tagsView.getMeasuredWidth() + notesView.getMeasuredWidth() + DimenHelper.dp[8] <= width_space) {
					DimenHelper.layoutView(notesView, width - center - (tagsView.getMeasuredWidth() + DimenHelper.dp[8]), (tagsView.getTop()+tagsView.getBottom())/2, 9);
				} else {
					baseline += tagsView.getMeasuredHeight();
					DimenHelper.layoutView(notesView, width - center, baseline, 1);
				}
			} else if (tags) {
				DimenHelper.layoutView(tagsView, width - center, baseline, 1);
			} else if (notes) {
				DimenHelper.layoutView(notesView, width - center, baseline, 1);
			}
		} else {
			if (notes && tags) {
				// Uses the same fit test as onMeasure, so the chosen arrangement matches the
				// measured contentHeight.
				if (tagsView.getMeasuredWidth() + notesView.getMeasuredWidth() + DimenHelper.dp[8] <= width_space) {
					// Side by side: the tags start half the combined width left of center, and the
					// notes are anchored at the matching point right of center, on the tags'
					// vertical middle.
					DimenHelper.layoutView(tagsView, width / 2 - (tagsView.getMeasuredWidth() + notesView.getMeasuredWidth() + DimenHelper.dp[8]) / 2, baseline, 0);
					DimenHelper.layoutView(notesView, width / 2 + (tagsView.getMeasuredWidth() + notesView.getMeasuredWidth() + DimenHelper.dp[8]) / 2, (tagsView.getTop()+tagsView.getBottom())/2, 9);
				} else {
					// Stacked: both views are centered on width/2, with the notes one tags-height
					// lower.
					DimenHelper.layoutView(tagsView, width / 2, baseline, 4);
					baseline += tagsView.getMeasuredHeight();
					DimenHelper.layoutView(notesView, width / 2, baseline, 4);
				}
			} else if (tags) {
				DimenHelper.layoutView(tagsView, width / 2, baseline, 4);
			} else if (notes) {
				DimenHelper.layoutView(notesView, width / 2, baseline, 4);
			}
		}
		// The separator is placed at the origin whatever the content.
		DimenHelper.layoutView(separatorView, 0, 0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		boolean notes = notesView.getVisibility() == VISIBLE;
		boolean tags = tagsView.getVisibility() == VISIBLE;
		int center = DimenHelper.dp[16];
		int width_space = width - DimenHelper.dp[16] - center;

		// Reset on each pass because the branches below add to it.
		contentHeight = 0;
		separatorView.measure(widthMeasureSpec, heightMeasureSpec);
		// Both views are capped at width_space. If their widths plus a dp[8] gap exceed it, they
		// will be stacked and both heights count; otherwise only the tags height counts.
		if (notes && tags) {
			tagsView.measure(MeasureSpec.makeMeasureSpec(width_space, MeasureSpec.AT_MOST), heightMeasureSpec);
			notesView.measure(MeasureSpec.makeMeasureSpec(width_space, MeasureSpec.AT_MOST), heightMeasureSpec);
			if (tagsView.getMeasuredWidth() + notesView.getMeasuredWidth() + DimenHelper.dp[8] > width_space) {
				contentHeight += tagsView.getMeasuredHeight() + notesView.getMeasuredHeight();
			} else {
				contentHeight += tagsView.getMeasuredHeight();
			}
		} else if (notes) {
			// Notes shown alone keep the parent's width mode rather than AT_MOST.
			notesView.measure(MeasureSpec.makeMeasureSpec(width_space, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
			contentHeight += notesView.getMeasuredHeight();
		} else if (tags) {
			tagsView.measure(MeasureSpec.makeMeasureSpec(width_space, MeasureSpec.AT_MOST), heightMeasureSpec);
			contentHeight += tagsView.getMeasuredHeight();
		}
		// Height is at least dp[56], or the content plus dp[8] above and below if that is larger.
		setMeasuredDimension(width, Math.max(DimenHelper.dp[56], contentHeight + DimenHelper.dp[8] * 2));
	}

	/**
	 * Empty or null notes are cleared and show the hint. With no tags, the tags view becomes
	 * INVISIBLE and the notes stay visible, so the hint appears; with tags, empty notes become
	 * INVISIBLE. INVISIBLE views fail the VISIBLE checks in onMeasure and onLayout, so they take
	 * no space.
	 */
	public void setData(Transaction transaction) {
		String notes = transaction.notes();
		if (TextUtils.isEmpty(notes)) {
			notesView.setText("");
			notesView.setHint(Strings.getString(R.string.transaction_notes_hint));
		} else {
			notesView.setText(notes);
			notesView.setHint(null);
		}
		ArrayList<Tag> tags = SelectionState.tagsOf(transaction);
		if (tags.isEmpty()) {
			tagsView.setVisibility(INVISIBLE);
			notesView.setVisibility(VISIBLE);
		} else {
			tagsView.setVisibility(VISIBLE);

			int len = tags.size();
			String[] tns = new String[len];
			for (int i = 0; i < len; i++) {
				Tag tag = tags.get(i);
				tns[i] = tag.name();
			}
			tagsView.setTags(tns, " ", true);
			notesView.setVisibility(TextUtils.isEmpty(notes) ? INVISIBLE : VISIBLE);
		}
	}
}
