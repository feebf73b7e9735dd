/*
 * Walks the user through a four-step introduction. Level selects the hint text, top image, and
 * button labels for each step. ActionClick moves forward and BackClick moves back, and reaching
 * level 4 finishes the activity. The Back button is hidden and not clickable at level 0, so level
 * 0 is the lowest reachable step. After every step the button and text views are reshaped with the
 * custom font.
 */
package ir.solvezo.share4;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ir.solvezo.share4.infrastructure.PersianReshape;

public class IntroActivity extends Activity {

	
	/**
	 * Current step, from 0 to 3, with 4 meaning the intro is done.
	 */
	private int Level=0;
	
	private Button btHelpAction;
	private Button btHelpBack;
	private TextView txtHelp1;
	private ImageView imgTop;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		
		txtHelp1=(TextView) findViewById(R.id.txtHelp1);	
		btHelpAction=(Button) findViewById(R.id.btHelpAction);
		btHelpBack=(Button) findViewById(R.id.btHelpBack);
		imgTop=(ImageView) findViewById(R.id.imgTop);
		
		HandeAction();
	}

	public void ActionClick( View v)
	{
			Level++;
			
			HandeAction();
	}
	
	public void BackClick( View v)
	{
			Level--;
			
			HandeAction();
	}
	
	private void HandeAction()
	{
		switch(Level){
		
			case 0: txtHelp1.setText(getString(R.string.IntroHint1));
					// A transparent color clears the top image on the first step.
					imgTop.setImageResource(android.R.color.transparent);
					
					btHelpBack.setClickable(false);
					btHelpBack.setVisibility(View.INVISIBLE);					
					btHelpAction.setText(getString(R.string.Next));
					break;
			
			case 1: txtHelp1.setText(getString(R.string.IntroHint2));
					imgTop.setImageResource(R.drawable.ihelp2);
					
					btHelpBack.setClickable(true);
					btHelpBack.setVisibility(View.VISIBLE);
					btHelpAction.setText(getString(R.string.Next));
					break;	
					
			case 2: txtHelp1.setText(getString(R.string.IntroHint3));
					imgTop.setImageResource(R.drawable.ihelp3);
					
					btHelpBack.setClickable(true);
					btHelpBack.setVisibility(View.VISIBLE);
					btHelpAction.setText(getString(R.string.Next));
					break;
					
			case 3: txtHelp1.setText(getString(R.string.IntroHint4));
					// The last step labels the forward button Finish, since one more click reaches
					// level 4.
					btHelpAction.setText(getString(R.string.Finish));
					imgTop.setImageResource(R.drawable.ihelp4);
					
					btHelpBack.setClickable(true);
					btHelpBack.setVisibility(View.VISIBLE);
					break;
					
			// Finishing does not skip the font reshaping below, which still runs on the current
			// views.
			case 4: finish();
					break;
		}
		
		PersianReshape.ReshapeButton(btHelpAction,"customfont.ttf",this);
		PersianReshape.ReshapeButton(btHelpBack,"customfont.ttf",this);
		PersianReshape.ReshapeTextview(txtHelp1,"customfont.ttf",this);
	}
}
