/*
 * Base for the app's fragments; its onCreate only forwards to the platform implementation.
 */
package activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

   @Override public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

}
