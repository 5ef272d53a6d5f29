/*
 * Shows the first-run welcome screen. It is a ViewPager of WelcomePageFragment pages built from
 * the pages array, with prev and next buttons, a page indicator, a sign-in button that opens
 * ActivityRegistration, and an accept button that calls IQ.signIn behind a progress dialog. d()
 * looks up every view and wires the listeners. Each page selection then goes through
 * PageChangeListener to updateControls, which picks the visible controls and ends with
 * updateBackgroundColor. settingsObserver is added to DM in d() and removed in h(); between the
 * two it re-applies the background color on account and currency updates. updateControls and the
 * click handlers read view fields assigned in d(), so they depend on d() having run.
 */
package org.bravidor.moneyiq.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.ActivityRegistration;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.DM;
import org.bravidor.moneyiq.data.IQ;
import org.bravidor.moneyiq.helpers.BitHelper;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.ViewAnimator;

// fragment used to manage pager adapter etc
@SuppressWarnings("WeakerAccess")
public class FragmentWelcome extends Fragment implements BackHandler
{
    /**
     * Receives the updates registered with DM in d(). The data argument is cast to DM.UpdateType,
     * so data of another type throws ClassCastException. Only the six listed account and currency
     * cases re-apply the background color; every other update type falls through the switch
     * unhandled.
     */
    private class UpdateObserver implements Observer
    {
        @Override
        public void update( final Observable observable, final Object data )
        {
            switch ( (DM.UpdateType)data )
            {
                case ACCOUNT_ADDED:
                case ACCOUNT_CHANGED:
                case ACCOUNT_DEFAULT:
                case ACCOUNT_DELETED:
                case ACCOUNTS_ORDER:
                case CURRENCIES_CHANGED:
                    updateBackgroundColor();
                    break;
            }
        }
    }

    /**
     * Order of pages in the pager. WelcomePagerAdapter.getCount returns this length and b maps
     * each position back to a Page, so with this one entry the pager holds a single page at
     * position 0.
     */
    private static final Page[] pages = {
            Page.SINGLE
    };

    private final UpdateObserver settingsObserver = new UpdateObserver();
    private WelcomePagerAdapter pagerAdapter;
    private PageChangeListener pageChangeListener;
    private ViewPager pager;
    private Button acceptButton;
    private Button signInButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private WelcomePagerIndicator indicator;
    private TextView licenseText;
    private ViewGroup rootView;
    private MaterialDialog progressDialog;
    /**
     * Last color written to rootView. Starting at 0 means the first nonzero color is always
     * applied, and later calls that read the same color skip setBackgroundColor.
     */
    private int appliedBackgroundColor = 0;
    private int backgroundColor;

    public static FragmentWelcome newInstance()
    {
        return new FragmentWelcome();
    }

    @Override
    public void A()
    {
        super.A();
        // The check covers a pager that d() never assigned. The indicator was added as a
        // page-change listener in d() and is detached here.
        if ( pager != null )
        {
            pager.removeOnPageChangeListener( indicator );
        }
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.welcome_screen, container, false );
    }

    /**
     * Chooses the visible controls for the current page. The last page shows accept and the
     * license text and hides navigation; the first page shows the sign-in prompt and button; any
     * page in between shows both arrows. With animate false every ViewAnimator call gets a
     * duration of 0, which d() uses for the initial layout.
     */
    private void updateControls( final boolean animate )
    {
        final long duration = animate ? ViewAnimator.duration : 0;
        final int n = pager.getCurrentItem();
        // The last-page test runs before the first-page test. With the single Page in pages, count
        // is 1 and item 0 equals count - 1, so this branch is taken and the n == 0 branch below is
        // not.
        final boolean showAccept = n == pagerAdapter.getCount() - 1;
        if ( showAccept )
        {
            ViewAnimator.show( acceptButton, duration );
            licenseText.setText( H.getText( R.string.welcome_license ) );
            ViewAnimator.show( licenseText, duration );
            ViewAnimator.hide( indicator, duration );
            ViewAnimator.hide( nextButton, duration );
            ViewAnimator.hide( prevButton, duration );
            ViewAnimator.hide( signInButton, duration );
        } else
        {
            ViewAnimator.hide( acceptButton, duration );
            ViewAnimator.hide( licenseText, duration );
            ViewAnimator.show( indicator, duration );
            ViewAnimator.show( nextButton, duration );
            if ( n == 0 )
            {
                // licenseText is shared between two roles: here it holds welcome_user formatted
                // with the sign-in button label, while on the last page it holds the license text.
                licenseText.setText(
                        H.getText(
                                R.string.welcome_user,
                                new Object[]{ H.getString( R.string.welcome_btn_sign_in ) }
                        )
                );
                ViewAnimator.show( licenseText, duration );
                ViewAnimator.show( signInButton, duration );
                ViewAnimator.hide( prevButton, duration );
            } else
            {
                ViewAnimator.show( prevButton, duration );
                ViewAnimator.hide( licenseText, duration );
                ViewAnimator.hide( signInButton, duration );
            }
        }
        // Runs on every page selection as well as from the observer; the applied-color check
        // inside keeps repeated calls from redrawing.
        updateBackgroundColor();
    }

    @Override
    public void onAttach( final Context context )
    {
        super.onAttach( context );
    }

    /**
     * hideProgress runs first, so an earlier dialog is dismissed and the field only ever
     * references the newest one.
     */
    public void showProgress( final String message )
    {
        hideProgress();
        progressDialog = new MaterialDialog.Builder( l() )
                .b( message )
                .progress( true, 0 )
                .a( false )
                .b( false )
                .c();
    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }

    /**
     * Does nothing when no dialog is referenced. Clearing the field lets showProgress and both
     * sign-in callbacks call this repeatedly.
     */
    public void hideProgress()
    {
        if ( progressDialog != null )
        {
            if ( progressDialog.isShowing() ) progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Reads welcome_page from resources on each call. A result of 0 leaves the background
     * untouched, and a color equal to appliedBackgroundColor returns early. Example: the first
     * call with a nonzero color C applies it because applied is still 0; a later call that again
     * reads C stops at the second check.
     */
    private void updateBackgroundColor()
    {
        backgroundColor = ResourceHelper.getColor( R.color.welcome_page );
        if ( backgroundColor == 0 ) return;

        if ( appliedBackgroundColor == backgroundColor ) return;

        appliedBackgroundColor = backgroundColor;
        rootView.setBackgroundColor( backgroundColor );
    }

    /**
     * Wiring order matters here. The adapter is set before setCurrentItem and before the indicator
     * reads getCount. The indicator is given its count and position before it is added as a
     * listener, so it starts in step with the pager. updateControls(false) comes last because it
     * uses every view field looked up above.
     */
    @Override
    public void d( final Bundle savedInstanceState )
    {
        super.d( savedInstanceState );
        // Paired with DM.removeObserver in h(); only between those two calls can settingsObserver
        // reach updateBackgroundColor.
        DM.addObserver( settingsObserver );

        final View view = x();
        rootView = (ViewGroup)view.findViewById( R.id.welcome );
        pager = (ViewPager)view.findViewById( R.id.pager );
        pager.setAdapter( pagerAdapter = new WelcomePagerAdapter( p() ) );
        pager.addOnPageChangeListener( pageChangeListener = new PageChangeListener() );
        pager.setCurrentItem( 0 );
        // With the limit equal to pages.length, every page stays inside the range ViewPager
        // retains on either side of the current one.
        pager.setOffscreenPageLimit( pages.length );

        indicator = (WelcomePagerIndicator)view.findViewById( R.id.indicator );
        indicator.setPagesCount( pagerAdapter.getCount() );
        indicator.setPosition( pager.getCurrentItem() );
        pager.addOnPageChangeListener( indicator );

        signInButton = (Button)view.findViewById( R.id.sign_in );
        signInButton.setTextColor( DM.getTheme().primaryText );
        signInButton.setText( H.getString( R.string.welcome_btn_sign_in ) );
        signInButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( final View v )
            {
                // A null result from m() ends the click with no action.
                final android.support.v4.app.j activity = m();
                if ( activity == null ) return;
                H.startActivity(
                        activity,
                        new Intent( activity, ActivityRegistration.class )
                );
            }
        } );

        acceptButton = (Button)view.findViewById( R.id.accept );
        acceptButton.setText( H.getString( R.string.welcome_btn_accept ) );
        acceptButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( final View v )
            {
                final android.support.v4.app.j activity = m();
                if ( activity == null ) return;
                // When IQ.canSignIn returns false, no progress dialog is shown and the click ends.
                if ( !IQ.canSignIn( activity ) ) return;
                showProgress( H.getString( R.string.registration_sign_in_progress ) );
                // The first Runnable hides the progress dialog and calls IQ.launch with the
                // WELCOME stage. The second hides it and, if m() still returns a host, shows a
                // dialog with the connection-failure strings and an OK button.
                IQ.signIn(
                        activity,
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                hideProgress();
                                IQ.launch( IQ.LaunchStage.WELCOME, true );
                            }
                        },
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                hideProgress();
                                final android.support.v4.app.j host = m();
                                if ( host == null ) return;
                                new MaterialDialog.Builder( host )
                                        .a( H.getString( R.string.welcome_error_sign_in_connection ) )
                                        .b( H.getText( R.string.ui_connection_failed_try_again ) )
                                        .c( R.string.dlg_btn_ok )
                                        .d( DM.getTheme().accent )
                                        .c();
                            }
                        }
                );
            }
        } );

        prevButton = (ImageButton)view.findViewById( R.id.prev );
        prevButton.setImageDrawable( ResourceHelper.getDrawable( R.drawable.ic_backward ) );
        prevButton.setColorFilter( DM.getTheme().primaryText );
        prevButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( final View v )
            {
                // Math.max keeps the index at 0 or above. Example: on page 0 this computes max(0,
                // -1) = 0, so the pager stays put.
                pager.setCurrentItem( Math.max( 0, pager.getCurrentItem() - 1 ) );
            }
        } );
        nextButton = (ImageButton)view.findViewById( R.id.next );
        nextButton.setImageDrawable( ResourceHelper.getDrawable( R.drawable.ic_forward ) );
        nextButton.setColorFilter( DM.getTheme().accent );
        nextButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( final View v )
            {
                // Math.min keeps the index at the last page. Example: with count 1 on page 0 this
                // computes min(0, 1) = 0.
                pager.setCurrentItem(
                        Math.min( pagerAdapter.getCount() - 1, pager.getCurrentItem() + 1 )
                );
            }
        } );

        licenseText = (TextView)view.findViewById( R.id.license );
        licenseText.setTextColor( DM.getTheme().secondaryText );
        // The link highlight uses the accent color passed through BitHelper.applyAlpha.
        // LinkMovementMethod makes links in both the license and welcome_user texts respond to
        // taps.
        licenseText.setHighlightColor( BitHelper.applyAlpha( DM.getTheme().accent, 0x40 ) );
        licenseText.setLinkTextColor( DM.getTheme().secondaryText );
        licenseText.setMovementMethod( LinkMovementMethod.getInstance() );

        updateControls( false );
        updateBackgroundColor();
    }

    @Override
    public void e()
    {
        super.e();
    }

    /**
     * Removes the observer added in d(), so DM updates no longer reach updateBackgroundColor after
     * this point.
     */
    @Override
    public void h()
    {
        super.h();
        DM.removeObserver( settingsObserver );
    }

    /**
     * Only constants listed in pages are shown. b gives EASY, FAST, SINGLE and SMART their own
     * caption and text, while WELCOME_BACK falls to the default branch with image 0 and empty
     * strings.
     */
    private static enum Page
    {
        EASY,
        FAST,
        SMART,
        SINGLE,
        WELCOME_BACK
    }

    /**
     * Only onPageSelected reacts, re-laying out the controls with animation. The scroll callbacks
     * are empty, since the indicator is registered as its own listener.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrollStateChanged( final int state )
        {
        }

        @Override
        public void onPageScrolled( final int position, final float positionOffset, final int positionOffsetPixels )
        {
        }

        @Override
        public void onPageSelected( final int position )
        {
            updateControls( true );
        }
    }

    private class WelcomePagerAdapter extends PageAdapterBase
    {
        WelcomePagerAdapter( final android.support.v4.app.n fm )
        {
            super( fm );
        }

        /**
         * Builds the fragment for pages[position]. resID starts as welcome_smart, so SINGLE and
         * SMART share that image, and a Page without a case gets resID 0 with an empty caption and
         * text. A position outside pages throws ArrayIndexOutOfBoundsException.
         */
        @Override
        public Fragment b( final int position )
        {
            String caption = "";
            String text = "";
            int resID = R.drawable.welcome_smart;
            switch ( pages[position] )
            {
                case EASY:
                    resID = R.drawable.welcome_simple;
                    caption = H.getString( R.string.welcome_page_simple );
                    text = H.getString( R.string.welcome_page_simple_desc );
                    break;
                case FAST:
                    resID = R.drawable.welcome_fast;
                    caption = H.getString( R.string.welcome_page_fast );
                    text = H.getString( R.string.welcome_page_fast_desc );
                    break;
                case SINGLE:
                    caption = H.getString( R.string.app_name );
                    text = H.getString( R.string.welcome_page_single_desc );
                    break;
                case SMART:
                    caption = H.getString( R.string.welcome_page_smart );
                    text = H.getString( R.string.welcome_page_smart_desc );
                    break;
                default:
                    resID = 0;
                    break;
            }
            return WelcomePageFragment.newInstance(
                    resID,
                    caption,
                    text
            );
        }

        @Override
        public int getCount()
        {
            return pages.length;
        }

        /**
         * POSITION_NONE makes ViewPager treat every existing page as removed on
         * notifyDataSetChanged, so each page is rebuilt through b.
         */
        @Override
        public int getItemPosition( final Object object )
        {
            return POSITION_NONE;
        }
    }
}
