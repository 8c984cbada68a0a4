/*
 * Opens the UserVoice feedback screen with a size read from two integer resources and a fixed,
 * fully opaque primary color. The constructor copies the width and height into static fields, and
 * the anonymous ConfigInterface reads them back, so a manager must be built before showFeedback
 * runs. showFeedback calls UserVoice.ah(false), then init with that config, then launch, in that
 * order.
 */
package com.teltario.powersaver;

import android.content.Context;

import com.uservoice.uservoicesdk.ConfigInterface;
import com.uservoice.uservoicesdk.UserVoice;

public class PowerSaverFeedback {
	  private Context mContext = null;
	  /**
	   * These are static, so every instance shares them, and the most recently constructed
	   * instance sets the values that config reports.
	   */
	  static int feedbackWidth = 0;
	  static int feedbackHeight = 0;
	  private ConfigInterface config = new ConfigInterface(){
		  @Override	  
	      public int getHeight() {		    
		      return feedbackHeight;
	      }
		
		  @Override	    
		  public int getWidth() {		   
		      return feedbackWidth;
		  }
		
		  @Override	    
		  public int getPrimaryColor() {		    
		      return 0xFF3CB371;
	      }		
	  };

	  public PowerSaverFeedback(Context context) {
		    mContext = context;
		    feedbackWidth = mContext.getResources().getInteger(R.integer.power_saver_feedback_width);
		    feedbackHeight = mContext.getResources().getInteger(R.integer.power_saver_feedback_height);
	  }
	 
	  public void showFeedback() {
		  UserVoice.ah(false);
		  UserVoice.init(config, mContext);
		  UserVoice.launchUserVoice(mContext);
	  }
}
