package com.galtatia.acservice;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base activity that shows one fragment in activity_fragment. The fragment is created only once;
 * after a recreation the fragment manager restores it.
 */
public abstract class SingleFragmentActivity extends AppCompatActivity {

    /**
     * Must return a new fragment. It is called at most once per activity instance.
     */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);

        // After a recreation the restored fragment is found here; adding another would stack two
        // in the container.
        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }
}
