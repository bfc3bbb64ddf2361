/*
 * A fragment with no members of its own, inheriting everything from AbstractFragment.
 */
package com.garronia.fragment;

public class ProductListFragment extends AbstractFragment {
}
