/*
 * Base support-library fragment giving subclasses two error flags, network and server, both
 * starting false.
 */
package com.garronia.fragment;

import android.support.v4.app.Fragment;

public class AbstractFragment extends Fragment {
	// Error Handling
	protected boolean networkFailed 		= false;
	protected boolean serverError			= false;
}
