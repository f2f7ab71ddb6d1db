/*
 * Shows the home screen: a grid of options, a side drawer, and a custom toolbar title. onCreate
 * builds the layout, then the toolbar, then the drawer, in that order, because the drawer toggle
 * is built from the toolbar field. Grid and drawer clicks both come to this activity. A grid click
 * opens a screen or runs an action, and every handled click then closes the drawer. The
 * emergency-call option can detour through the profile screen, which reports back through
 * onActivityResult. The first resume after install adds a launcher shortcut and may offer a
 * language choice.
 */
package com.peldabex.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldabex.R;
import com.peldabex.util.AppPreferences;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;

/**
 * Home Activity to display Grid Options
 */

public class EpilepsyMainActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Assigned in setupToolbar and later handed to the drawer toggle, so it must be set before
     * setupDrawer runs.
     */
    private Toolbar toolbar;  //used to displays the ActionBar
    private DrawerLayout drawerLayout;
    /**
     * Created in setupDrawer and synced in onPostCreate, so onPostCreate depends on setupDrawer
     * having run during onCreate.
     */
    private ActionBarDrawerToggle drawerToggle;  //used to switch actionbar view between hamburger and back arrow

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Layout must be in place before the findViewById calls in setupToolbar, setupDrawer and
        // below.
        addLayout( R.layout.home_layout );
        setupToolbar();
        setupDrawer();
        GridView gridview = ( GridView ) findViewById( R.id.gridView );
        // Each grid position maps to the same index in onItemClick, so the adapter's item order
        // and the switch cases must match.
        gridview.setAdapter( new HomeGridAdapter( getApplicationContext() ) ); //initiates the adapter to handle each item of the grid
        gridview.setOnItemClickListener( this );

        // Both calls run on every creation of this activity, not only on first launch.
        AppUtils.syncDefaultDoctor( this );
        AppUtils.showUpgradeDialog( this );

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before the dialog is shown, so later resumes skip this block even if
        // the dialog is dismissed.
        if( AppPreferences.isFirstLaunch() ) {
            createShortcut( getApplicationContext() );
            AppPreferences.setFirstLaunch( false );
            showLanguageDialog();
        }
    }

    @Override
    public void setLogTag() {
        tag = "EpilepsyMainActivity";
    }

    /**
     * Hides the action bar's own title and writes the app name into the toolbar's TextView
     * instead.
     */
    public void setupToolbar() {

        toolbar = (Toolbar) findViewById(R.id.myToolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        title.setText(getResources().getString(R.string.app_name));

    }

    @Override
    public void setupDrawer() {

        // The drawer fragment reports menu item clicks to this activity, so drawer menu items and
        // grid items share one handler.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        DrawerFragment drawerFragment;
        drawerFragment = ( DrawerFragment ) getFragmentManager().findFragmentById(R.id.menuFragment);
        drawerFragment.setMenuItemClickListener(EpilepsyMainActivity.this);

        // The open and close overrides only call super, so the toggle keeps its default icon
        // animation and nothing else.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate(savedInstanceState);
        // Brings the hamburger icon in line with the drawer's restored open or closed state once
        // creation has finished.
        drawerToggle.syncState();
    }

    /**
     * Handles click for each item in the grid
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick( AdapterView< ? > parent, View view, int position, long id ) {

        // Positions 0 to 9 must follow the item order of HomeGridAdapter; any other position does
        // nothing. Every handled case ends with the same drawerLayout.closeDrawer(Gravity.LEFT) call.
        switch( position ) {

            case 0: openProfile();
                drawerLayout.closeDrawer( Gravity.LEFT);
                break;

            case 1:
                openHistory();
                drawerLayout.closeDrawer( Gravity.LEFT);
                break;

            case 2:
                openDoctorList();
                drawerLayout.closeDrawer( Gravity.LEFT);
                break;

            case 3:
                openVisitHistory();
                drawerLayout.closeDrawer( Gravity.LEFT);
                break;

            case 4:
                openPrescriptions();
                drawerLayout.closeDrawer( Gravity.LEFT);
                break;

            case 5:
                // With no stored number, the profile is opened for a result, and onActivityResult
                // dials once a number comes back. For example, with a blank number the toast
                // appears and the profile opens; on return with a number, that number is dialed
                // and saved.
                String emergencyNo = AppPreferences.getPhoneNo();
                if( !AppUtils.isNullOrBlank( emergencyNo ) ) {
                    AppUtils.dialPhone( this, emergencyNo );
                }
                else {
                    Toast.makeText( getApplicationContext(), "Please add your emergency no in profile", Toast.LENGTH_SHORT ).show();
                    openProfileForResult();
                }
                drawerLayout.closeDrawer( Gravity.LEFT);
                break;

            case 6:
                // Feedback and News both require a connection; offline, only the no-network
                // dialog is shown.
                if( AppUtils.isNetworkConnected( this ) ) {
                    AppUtils.sendFeedback( this );
                }
                else {
                    showNoNetworkDialog( this );
                }
                drawerLayout.closeDrawer( Gravity.LEFT);
                break;

            case 7:
                openTestimonials();
                drawerLayout.closeDrawer( Gravity.LEFT);
                break;

            case 8:
                if( AppUtils.isNetworkConnected( this ) ) {
                    openNews();
                }
                else {
                    showNoNetworkDialog( this );
                }
                drawerLayout.closeDrawer( Gravity.LEFT);
                break;

            case 9:
                // The same language change that the first-launch dialog's OK button triggers.
                changeLanguage();
                drawerLayout.closeDrawer(Gravity.LEFT);
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // The null check covers a back press before setupDrawer has assigned drawerLayout. When isDrawerOpen
        // reports false, normal back handling runs.
        if( drawerLayout != null && drawerLayout.isDrawerOpen( Gravity.LEFT) ) {

            drawerLayout.closeDrawer(Gravity.LEFT);

        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // 107: profile request, 207: profile result
        if( requestCode == 107 && resultCode == 207 ) {
            // On success the number is dialed and also stored, so the next grid click on position
            // 5 dials directly without the profile detour.
            String emergencyNo = data.getStringExtra( "emergencyNo" );
            if( !AppUtils.isNullOrBlank( emergencyNo ) ) {
                AppUtils.dialPhone( this, emergencyNo );
                AppPreferences.setPhoneNo( emergencyNo );
            }
            else {
                Toast.makeText( getApplicationContext(), "Please add your emergency no in profile", Toast.LENGTH_SHORT ).show();
            }
        }
    }

    /**
     * Sends the launcher's install-shortcut broadcast, which names the app, uses the app icon and
     * launches SplashActivity.
     */
    public void createShortcut( Context context ){
        Intent shortcut = new Intent( "com.android.launcher.action.INSTALL_SHORTCUT" );
        //The name of the application
        shortcut.putExtra( Intent.EXTRA_SHORTCUT_NAME, context.getString( R.string.app_name ) );
        // Asks the launcher not to add a second shortcut with the same name.
        shortcut.putExtra("duplicate", false);
        //The icon, I chose to use the application icon.
        Parcelable icon = Intent.ShortcutIconResource.fromContext( context, R.drawable.app_icon );
        shortcut.putExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        Intent intent = new Intent( context, SplashActivity.class );
        shortcut.putExtra( Intent.EXTRA_SHORTCUT_INTENT, intent );
        context.sendBroadcast( shortcut );
    }

    /**
     * The dialog is built every time but shown only when shouldShowLanguageDialog returns true;
     * Cancel does nothing beyond the default dismissal.
     */
    private void showLanguageDialog(){
        AlertDialog.Builder langDlg = new AlertDialog.Builder(this, R.style.MyAppCompatDialogTheme);
        langDlg.setTitle(getString(R.string.title_menu_language));
        langDlg.setMessage(getString(R.string.language_dialog_message));

        langDlg.setPositiveButton(getString(R.string.delete_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeLanguage();
            }
        });
        langDlg.setNegativeButton(getString(R.string.delete_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        if(shouldShowLanguageDialog()){
            langDlg.show();
        }
    }
}
