/*
 * Click handler shared by the failure and success result screens that returns the user to the home
 * screen. The constructor that is used fixes type: 0 for a failure fragment and 1 for a success
 * fragment. onClick casts the stored fragment back to match and asks its activity, as a
 * TestStationView, to show home.
 */
package result;

import android.view.View;

import dk.dravavia.teststation.application.TestStationView;
import dk.dravavia.teststation.result.failure.FailureFragment;
import dk.dravavia.teststation.result.success.SuccessFragment;

public final  class ResultButtonClickListener implements View.OnClickListener {

    public final int type;
    public final Object fragment;

    public ResultButtonClickListener(final FailureFragment fragment) {
        super();
        this.type = 0;
        this.fragment = fragment;
    }

    public ResultButtonClickListener(final SuccessFragment fragment) {
        super();
        this.type = 1;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        // Any type other than 0 is treated as a success fragment; both branches end in the same
        // showHome call.
        switch (type) {
            case 0:
                final FailureFragment failureFragment = (FailureFragment)this.fragment;
                ((TestStationView)failureFragment.getActivity()).showHome();
                break;

            default:
                final SuccessFragment successFragment = (SuccessFragment)fragment;
                ((TestStationView)successFragment.getActivity()).showHome();
                break;
        }
    }
}
