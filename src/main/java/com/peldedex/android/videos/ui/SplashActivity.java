/*
 * Shows the splash layout with the action bar hidden, then a background thread waits about one
 * second and finishes the activity with RESULT_CANCELED.
 */
package com.peldedex.android.videos.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.peldedex.android.videos.R;

public class SplashActivity extends AppCompatActivity{
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash);
		
		getSupportActionBar().setIcon(null);
		
		getSupportActionBar().setHomeButtonEnabled(false);
		
		getSupportActionBar().hide();
		
        Thread timerSplash  = new Thread(){
        	@Override
        	public void run(){
        		try {
        			// Counts 0 to 1000 in 100 ms steps, so it makes ten sleeps, about one second
        			// in total.
        			int waited =0;
        			
        			//Display bar to be shown for 1 second
        			while( waited < 1000){
        				
        				int sleepInterval = 100;
        				
        				waited += sleepInterval;
        				
        				sleep(sleepInterval);
        			}
        			
        			// The result and the finish call are made from the timer thread, not the main
        			// thread.
        			setResult(RESULT_CANCELED, getIntent());
        			finish();
        			
        		}
        		catch(Exception e){
        			
        		}
        		finally{
        			
        			// Runs even if the sleep is interrupted, so the splash always closes; on the
        			// normal path this is a second call to finish.
        			finish();
        		}
        	}
        };
        
        //Start Thread
        timerSplash.start();
	}

}
