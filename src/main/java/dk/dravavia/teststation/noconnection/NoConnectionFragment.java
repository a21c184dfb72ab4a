package dk.dravavia.teststation.noconnection;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.dravavia.teststation.R;

/**
 * Represents the screen telling the user that a connection wasn't able to
 * be established with the remote host.
 */
public class NoConnectionFragment extends Fragment {

  /**
   * attachToRoot is false because the fragment manager adds the returned view to the container
   * itself.
   */
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_no_connection, container, false);
  }
}
