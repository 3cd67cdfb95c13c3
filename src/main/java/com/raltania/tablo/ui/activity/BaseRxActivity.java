package com.raltania.tablo.ui.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.raltania.tablo.ui.MainView;
import com.raltania.tablo.ui.R;

/**
 * Base activity of the shared UI: its content is a {@link MainView} holding one fragment container,
 * where the content fragment is shown.
 */
public abstract class BaseRxActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_activity_main);
    }

    public MainView getMainView() {
        return findViewById(R.id.mainView);
    }

    /**
     * Replaces the fragment shown in the content container.
     */
    public void setContentFragment(Fragment fragment) {
        // commitNow runs the transaction before returning, so getContentFragment sees the new
        // fragment at once; such a transaction cannot be added to the back stack.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commitNow();
    }

    @Nullable
    public Fragment getContentFragment() {
        // Null while no fragment has been placed in the container.
        return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
