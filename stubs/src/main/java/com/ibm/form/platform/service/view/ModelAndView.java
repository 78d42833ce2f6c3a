/*
 * Stand-in for the outside platform's model-and-view holder (not served by any registry): the view
 * a request processor chose for the response.
 */
package com.ibm.form.platform.service.view;

public class ModelAndView
{
	private View mView;

	public View getView()
	{
		return mView;
	}

	public void setView(View pView)
	{
		mView = pView;
	}
}
