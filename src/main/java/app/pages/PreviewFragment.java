/*
 * Builds a static preview screen: a drawable above a headline and a short description, stacked
 * vertically and centered. createForPreview stores the drawable id and both strings in the
 * fragment arguments. onCreateView reads them back, builds a PreviewView that fills its container,
 * and binds the values into it. A null or empty title or description hides the matching text line.
 */
package app.pages;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import app.account.AppSettings;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;

public class PreviewFragment extends Fragment {

    /**
     * Values travel through the arguments bundle rather than fields. The keys used here must match
     * the ones read in onCreateView, and the framework keeps the arguments when it recreates the
     * fragment.
     */
    public static PreviewFragment createForPreview(int previewTypeId, String title, String description) {
        PreviewFragment fragment = new PreviewFragment();

        Bundle args = new Bundle();
        args.putInt("preview", previewTypeId);
        args.putString("title", title);
        args.putString("description", description);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is dereferenced with no null check, so the fragment must have been
        // created by createForPreview. The activity serves as the view's context.
        final PreviewView ppv = new PreviewView(getActivity());
        ppv.bind(getArguments().getInt("preview"), getArguments().getString("title"), getArguments().getString("description"));
        ppv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return ppv;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public static class PreviewView extends LinearLayout {

        private final ImageView imageView;
        private final TextView titleView;
        private final TextView descriptionView;

        public PreviewView(final Context context) {
            super(context);
            setEnabled(false);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            final int p = LayoutHelper.dpToPx[24];
            setPadding(p, p, p, p);

            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // A height of 0 with weight 1 gives the image all vertical space the two text lines
            // leave over. CENTER_INSIDE then scales the drawable down to fit without cropping it.
            addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            titleView = new AppCompatTextView(context);
            LayoutHelper.applyTextAppearanceSingleLineWithColor(titleView, Gravity.CENTER, AppSettings.TextStyle.HEADLINE_00,
                    1, TextUtils.TruncateAt.END, AppSettings.Palette.tertiaryDim);
            addView(titleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            descriptionView = new AppCompatTextView(context);
            // The description is styled the same way as the title but passes 2 instead of 1, with
            // the same end truncation, another style and another palette color.
            LayoutHelper.applyTextAppearanceSingleLineWithColor(descriptionView, Gravity.CENTER, AppSettings.TextStyle.LIST_TITLE0,
                    2, TextUtils.TruncateAt.END, AppSettings.Palette.headerTone);
            LayoutParams p2 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p2.topMargin = LayoutHelper.dpToPx[8];
            addView(descriptionView, p2);
        }

        /**
         * Can be called again on the same view. Each text line is switched back to VISIBLE when it
         * has content, so a line hidden by an earlier bind with null or "" reappears. GONE rather
         * than INVISIBLE removes a hidden line from the layout, so the weighted image takes its
         * space.
         */
        public void bind(int previewTypeId, CharSequence title, CharSequence description) {
            imageView.setImageDrawable(ResourceCache.getDrawable(previewTypeId));

            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }

            if (TextUtils.isEmpty(description)) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(description);
            }
        }
    }
}
