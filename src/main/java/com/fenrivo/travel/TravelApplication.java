/*
 * Application entry point that turns on ACRA crash reporting, which the annotation configures to
 * send JSON reports by HTTP PUT with basic authentication.
 */
package com.fenrivo.travel;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formKey = "", 
				formUri = "http://reports.example:5984/acra-travel/_design/acra-storage/_update/report", 
				formUriBasicAuthLogin= "acra",
				formUriBasicAuthPassword= "YOUR_PASSWORD", 
				httpMethod = HttpSender.Method.PUT, 
				reportType = HttpSender.Type.JSON)

public class TravelApplication extends Application {

	@Override
	public void onCreate() {
		// Initialised before the rest of application startup so that later crashes are reported.
		ACRA.init(this);
		super.onCreate();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
