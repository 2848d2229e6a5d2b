package com.talnoro.poc.client.util.ui.wizard;

import com.talnoro.poc.client.ui.ScreenManager;
import com.talnoro.poc.client.ui.MidletScreen;
import com.talnoro.poc.client.ui.wizards.StartupWizard;
import com.talnoro.poc.client.util.ui.Navigable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WizardScreen extends MidletScreen {

	public static final Command nextStepCommand = new Command("Next", Command.OK, 1);

    private StartupWizard steps;
    private int currentStep;
    private Navigable returnScreen;
    

	/**
     * Standard constructor for wizard screen
     * @param midlet Midlet which created this screen
     */
	public WizardScreen( MIDlet midlet, StartupWizard startWizard, Navigable returnScreen ) {
        super(midlet, "start-wizard");
    	this.returnScreen = returnScreen;
		this.steps = startWizard;
		// Read only once; after this, only completeStep advances the step number.
		currentStep = startWizard.getCurrentStep();
    }
 
    /* (non-Javadoc)
     * @see com.talnoro.poc.client.ui.MidletScreen#refreshScreen()
     */
    protected void refreshScreen() {
        displayable = new WizardStepList(this, this.steps);
    } 
    
    protected Command[] createCommands() {
        return new Command[] { nextStepCommand, closeCommand };
    }
    
    
	/* (non-Javadoc)
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == nextStepCommand) {
        	WizardPage currentStepScreen = this.steps.getScreen(currentStep);
    		// Set before pushing, so the step screen is linked to this screen when shown.
    		currentStepScreen.setNavigator(this);
            ScreenManager.peekInstance().pushScreen(currentStepScreen);
            this.steps.showStep(currentStep);
		}
        else if (command == closeCommand) {
            closeMidlet();
        }
    }
    
    
    /**
     * Reports the result to the wizard first. On success the step number advances, and once it
     * equals the step count (for example, 3 after completing index 2 of 3 steps) the wizard ends.
     * Otherwise, on failure or with steps remaining, the step screen is popped back to this one.
     */
    public void completeStep(boolean stepComplete) {
        steps.finishStep(currentStep, stepComplete);
        
        if (stepComplete) {
	    	//a. increase the step number
	        currentStep = currentStep + 1;
	        //b. check if wizard finished
	        if (currentStep == steps.getStepCount()) {
	            //c. if finished go back to the return screen
	        	finishWizard();
	        	return;
	        } 
        } 
    	//go back to the previous screen
	    ScreenManager.peekInstance().popScreen();
    }  

    
    /**
     * Clears the screen stack and shows the return screen,
     * together with the finish alert if there is one.
     */
    private void finishWizard() {
    	ScreenManager screenManager = ScreenManager.peekInstance();
    	// Cleared first, so no wizard screens stay beneath the return screen.
    	screenManager.clearScreens();
        if( this.steps.createFinishAlert() != null )
        	screenManager.pushScreen(this.returnScreen, this.steps.createFinishAlert());
        else this.returnScreen.showDefaultAlert();
    }


	public boolean isCurrentStep(String stepTitle) {
		// Throws if the current step has no title.
		return this.steps.getTitle(this.currentStep).equals(stepTitle);
	}

}
