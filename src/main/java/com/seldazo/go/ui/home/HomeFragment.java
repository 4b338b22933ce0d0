/*
 * Shows the user's point balance and swaps child screens into a container driven by a bottom
 * navigation bar. Tapping the coins row spins a chevron and shows or hides a coins panel. Each
 * ViewsFragment created here gets this fragment as its points-change listener, so the balance text
 * is reread whenever it reports a change. The balance is also reread on every resume, and a stored
 * "type" of 1 then forces the views screen.
 */
package com.seldazo.go.ui.home;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.seldazo.go.Common.Dialogs;
import com.seldazo.go.Common.Functions;
import com.seldazo.go.Listener.IOnPointsChangeListener;
import com.seldazo.go.R;
import com.seldazo.go.ui.fragments.CampaignFragment;
import com.seldazo.go.ui.fragments.ViewsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.paperdb.Paper;

public class HomeFragment extends Fragment implements IOnPointsChangeListener {

    private View view;

    private TextView txt_points;

    private LinearLayout layout_coins;

    private ImageView image_chevron;

    /**
     * Degrees the chevron currently rests at, kept at either 0 or 180 so each tap starts from
     * where the last one stopped.
     */
    private int rotationAngle = 0;

    private int type = -1;

    private BottomNavigationView bottomNavigationView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The view is kept in a field because init looks up every child through it.
        this.view = inflater.inflate(R.layout.fragment_home, container, false);

        init();

        return this.view;

    }

    private void init()
    {
        txt_points = view.findViewById(R.id.txt_points);
        LinearLayout layout_coins_with_chevron = view.findViewById(R.id.layout_coins_with_chevron);
        layout_coins = view.findViewById(R.id.layout_coins);
        image_chevron = view.findViewById(R.id.image_chevron);

        // The balance is read once here; onResume and onPointsChange read it again later.
        setPoints();

        layout_coins_with_chevron.setOnClickListener(v ->
        {
            proceedToAnimation();
        });

        bottomNavigationView = view.findViewById(R.id.bottom_navigation);

        // The campaign screen fills the container by default before any navigation item is picked.
        loadFragment(new CampaignFragment());

        bottomNavigationView.setOnNavigationItemSelectedListener((MenuItem menuItem) ->
        {
            switch (menuItem.getItemId()) {
                case R.id.navigation_home:
                {

                    loadFragment(new CampaignFragment());

                    return true;
                }
                case R.id.navigation_view:
                {
                    if (type != 1)
                    {
                        ViewsFragment viewsFragment = new ViewsFragment();
                        viewsFragment.setOnPointsChangeListener(this);
                        loadFragment(viewsFragment);
                    }
                    else
                    {
                        showConstructionDialog();
                    }

                    return true;
                }
            }
            return false;
        });
    }

    private void showConstructionDialog()
    {

        Dialogs.dialogWithControls(getContext(), "Under Development", "We are working on this featrue to give you a better performance. We are very sorry about this inconvenience. We will inform you once the feature is ready", "I UNDERSTAND").setOnClickListener(v ->
        {
            Dialogs.dismissDialog();
        });
    }

    private void proceedToAnimation()
    {
        // With rotationAngle at 0 this animates from 0 to 180 and stores 180; the next tap
        // animates from 180 to 360 and stores 360 % 360 = 0, so the arrow alternates direction.
        ObjectAnimator rotate = ObjectAnimator.ofFloat(image_chevron, "rotation", rotationAngle, rotationAngle +180);
        rotate.setDuration(500);
        rotate.start();

        // increment the rotation angle
        rotationAngle = (rotationAngle +180) % 360;

        // toggle the visibility of the layout
        layout_coins.setVisibility(layout_coins.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    /**
     * Needs the fragment to be attached, since it goes through the host activity's fragment
     * manager.
     */
    private void loadFragment(Fragment fragment)
    {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, fragment);
        // Adding to the back stack lets the back button return to the previous child screen.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        setPoints();
        // The stored value is checked for null before the cast, because unboxing a null to int
        // would throw.
        if (Paper.book().read("type") != null && (int)Paper.book().read("type") == 1)
        {
             // Marks the third menu item as checked so the bar matches the views screen loaded
             // below.
             bottomNavigationView.getMenu().getItem(2).setChecked(true);
            ViewsFragment viewsFragment = new ViewsFragment();
            viewsFragment.setOnPointsChangeListener(this);
            loadFragment(viewsFragment);
        }
    }

    @Override
    public void onPointsChange() {
        setPoints();
    }

    private void setPoints()
    {
        // Guards against calls that arrive before init has looked up the text view.
        if (txt_points != null)
        {
            // The balance is parsed from the stored user JSON on each call rather than cached, and
            // a trailing space is appended.
            txt_points.setText(Functions.parseUserModelFromJson(getContext()).getBalance() + " ");
        }
    }
}
