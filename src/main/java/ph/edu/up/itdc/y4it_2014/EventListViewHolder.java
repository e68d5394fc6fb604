/*
 * A holder for two TextViews, topic and speaker, with a getter and setter for each; it does no
 * work of its own.
 */
package ph.edu.up.itdc.y4it_2014;

import android.widget.TextView;

public class EventListViewHolder {

	private TextView topicTextView;
	private TextView speakerTextView;
	
	public TextView getTopicTextView() {
		return topicTextView;
	}
	public void setTopicTextView(TextView topicTextView) {
		this.topicTextView = topicTextView;
	}
	public TextView getSpeakerTextView() {
		return speakerTextView;
	}
	public void setSpeakerTextView(TextView speakerTextView) {
		this.speakerTextView = speakerTextView;
	}	
}
