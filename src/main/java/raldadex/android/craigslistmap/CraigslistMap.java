/*
 * Builds a search form from cascading spinners (state, locality, area, neighborhoods, and type
 * with subtype), restores the last choices from the default shared preferences, and turns them
 * into a search URL that it passes to CraigslistMapResults. Every lookup adds a spinner position
 * to a base array resource ID, so the order in which those arrays are declared decides which one
 * each position reads. Selecting a state refills the localities and selects one, which runs the
 * locality listener; that listener refills the areas and selects one, which runs the area listener
 * to reload the neighborhoods. Each listener keeps its own init flag, so only its first run
 * restores the saved position. The search button saves the current choices and appends the subtype
 * path, area code, query, type filters and neighborhood IDs before starting the results activity.
 */
package raldadex.android.craigslistmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Holds the search form; all of its state lives in the view fields and in the neighborhood lists
 * shared by the listeners below.
 */
public class CraigslistMap extends Activity

{
	/**
	 * Optional filter panels that the type listener shows or hides according to the type position.
	 */
	LinearLayout priceFields;
	LinearLayout gigFields;
	LinearLayout houseFields;
	LinearLayout jobFields;
	LinearLayout personalFields;
    /**
     * Display names of the current area's neighborhoods, index-aligned with allNeighborhoodIDs so
     * that position i in both lists describes the same neighborhood.
     */
    ArrayList<CharSequence> allNeighborhoods;
    /**
     * Names the user has checked, added and removed together with selectedNeighborhoodIds so the
     * two lists stay paired; an empty list means no neighborhood filter.
     */
    ArrayList<CharSequence> selectedNeighborhoods;
    ArrayList<CharSequence> allNeighborhoodIDs;
    /**
     * IDs sent as nh parameters and saved to the "neigh" preference as a comma-separated list.
     */
    ArrayList<CharSequence> selectedNeighborhoodIds;
    /**
     * Stays hidden unless the area listener finds a neighborhood array for the chosen locality and
     * area.
     */
    Button neighborhoodsButton;

	
	private Spinner displayTypes;
	EditText searchText;
	Button searchButton;
	CheckBox teleOnly;
	
	private Spinner areasList;
	private ArrayAdapter<CharSequence> areasAdapter;
	private Spinner localitiesList;
	private ArrayAdapter<CharSequence> localitiesAdapter;
	private Spinner statesList;
	
	
	private Spinner subTypesList;
	private ArrayAdapter<CharSequence> subTypesAdapter;
	private Spinner typesList;
    /**
     * Read by every selection listener, so it must be assigned before any selection callback runs;
     * it is set near the end of onCreate.
     */
    SharedPreferences preferences;
    
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);              
        setContentView(R.layout.main);
        // Loads a default ad request into the layout's ad view; no other code uses the ad view.
        AdView adView = (AdView)this.findViewById(R.id.adView);
        AdRequest request = new AdRequest();
        adView.loadAd(request);
        
        //boxes that appear when certain types are used
        priceFields = (LinearLayout) findViewById(R.id.Price);
        gigFields = (LinearLayout) findViewById(R.id.Gig);
        houseFields = (LinearLayout) findViewById(R.id.House);
        jobFields = (LinearLayout) findViewById(R.id.Job);
        personalFields = (LinearLayout) findViewById(R.id.Personal);
        
        //all are hidden by default
        priceFields.setVisibility(LinearLayout.GONE);
        gigFields.setVisibility(LinearLayout.GONE);
        houseFields.setVisibility(LinearLayout.GONE);
        jobFields.setVisibility(LinearLayout.GONE);
        personalFields.setVisibility(LinearLayout.GONE);
        
    	displayTypes = (Spinner) findViewById(R.id.dispTypes);
    	searchText = (EditText) findViewById(R.id.editText1);
    	searchButton = (Button) findViewById(R.id.search);
    	teleOnly = (CheckBox) findViewById(R.id.teleOnly);
        
    	//neighborhoods
        neighborhoodsButton = (Button) findViewById(R.id.neighbs);
        allNeighborhoods = new ArrayList<CharSequence>();
        selectedNeighborhoods = new ArrayList<CharSequence>();
        allNeighborhoodIDs = new ArrayList<CharSequence>();
        selectedNeighborhoodIds = new ArrayList<CharSequence>();
        // Hidden at start; the area listener shows it once a neighborhood list exists.
        neighborhoodsButton.setVisibility(Button.GONE);
        neighborhoodsButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View view) 
            {
            	switch(view.getId())
            	{
            	case R.id.neighbs:
            		showSelectNeighborhoodsDialog();
            		break;
            	}
            }

            // Sets the button label from the selection count: 3 selected gives "3 Neighborhoods
            // Selected.", and 0 shows "All Neighborhoods Selected." because no nh parameters are
            // added then.
            protected void onChangeSelectedNeighborhoods() 
            {
            	if (selectedNeighborhoods.size() > 1)
            		neighborhoodsButton.setText(selectedNeighborhoods.size() + " Neighborhoods Selected.");
            	else if (selectedNeighborhoods.size() == 1)
            		neighborhoodsButton.setText("1 Neighborhood Selected.");
            	else
            		neighborhoodsButton.setText("All Neighborhoods Selected.");
            }
 
            // Rebuilds the checked flags from the current selection each time, so reopening the
            // dialog shows earlier picks; the dialog has no confirm button and every tap updates
            // the lists at once.
            protected void showSelectNeighborhoodsDialog() 
            {

                // One flag per neighborhood in allNeighborhoods order, which matches the item
                // order passed to setMultiChoiceItems.
                final boolean[] checkedNeighborhoods = new boolean[allNeighborhoods.size()];
                int count = allNeighborhoods.size();
                
                for(int i = 0; i < count; i++)
                	checkedNeighborhoods[i] = selectedNeighborhoods.contains(allNeighborhoods.get(i));
                
                DialogInterface.OnMultiChoiceClickListener neighborhoodsDialogListener = new DialogInterface.OnMultiChoiceClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked)
                    {
                        if (isChecked) 
                        {
                            // Appends at the end, so the nh parameters follow the order in which
                            // the user checked the boxes.
                            selectedNeighborhoods.add(allNeighborhoods.get(which));
                            selectedNeighborhoodIds.add(allNeighborhoodIDs.get(which));
                        }
                        else 
                        {
                            // remove(Object) drops the first equal element; because the name and
                            // the ID are removed separately, the two selected lists stay paired.
                            selectedNeighborhoods.remove(allNeighborhoods.get(which));
                            selectedNeighborhoodIds.remove(allNeighborhoodIDs.get(which));
                        }
                        onChangeSelectedNeighborhoods();
                    }
                };
               AlertDialog.Builder builder = new AlertDialog.Builder(CraigslistMap.this);
               builder.setTitle("Select Neighborhoods");
               
               // Copies the names into an array because the dialog builder takes a CharSequence
               // array.
               CharSequence[] seq = new CharSequence[allNeighborhoods.size()];
               
               for(int i = 0; i < seq.length; i++)
            	   seq[i] = allNeighborhoods.get(i);
               
               builder.setMultiChoiceItems(seq, checkedNeighborhoods, neighborhoodsDialogListener);

               AlertDialog dialog = builder.create();

               dialog.show();
            }
        });
        
        //location dropdowns
        //per-state locality arrays start at R.array.Alabama, area arrays at R.array.atlanta,
        //neighborhood arrays at R.array.sfbay_sfc and subtype arrays at R.array.community, each one after another
        areasList = (Spinner) findViewById(R.id.Area);
        areasAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
    	areasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	areasList.setAdapter(areasAdapter);
    	areasList.setVisibility(Spinner.GONE);
    	
    	localitiesList = (Spinner) findViewById(R.id.Locality);
        localitiesAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
    	localitiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	localitiesList.setAdapter(localitiesAdapter);
        
    	statesList = (Spinner) findViewById(R.id.State);
    	
    	areasList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	{
    		// Makes only the first area selection after creation restore the saved neighborhoods;
    		// later area changes start with none selected.
    		boolean init = false;
    		
    	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    	    {
    	    	int index = 0;
    	    	
    	    	// The state spinner position picks one of the per-state locality arrays laid out
    	    	// consecutively from Alabama, so state 0 reads Alabama and state 4 reads
    	    	// California; entries look like "subdomain#Display Name" and only the part before
    	    	// '#' is used here.
    	    	String access = getResources().getStringArray(statesList.getSelectedItemPosition() + R.array.Alabama)[localitiesList.getSelectedItemPosition()].split("#")[0];
    	    	// Finds the position of this locality in LocsWithAreas; that position selects the
    	    	// area array, so LocsWithAreas must stay in the same order as the area arrays
    	    	// starting at atlanta.
    	    	for (String s : getResources().getStringArray(R.array.LocsWithAreas))
		    	{
		    		if (s.equals(access))
		    			break;
		    		
		    		index++;
		    	}
    	    	// Keys of the form "locality~areacode", one for each neighborhood array counted
    	    	// from sfbay_sfc.
    	    	String[] locs = getResources().getStringArray(R.array.AreasWithNeighborhoods);
    	    	// Area entries are "Label" or "Label,code"; with index 2 this reads the chicago
    	    	// array and takes the entry matching the spinner position.
    	    	String area = getResources().getStringArray(R.array.atlanta + index)[position];
    	    	
    	    	// An entry such as "Label,code" becomes "code"; an entry without a comma keeps its
    	    	// whole label, and that label is then what the key match below uses.
    	    	if (area.split(",").length > 1)
    	    		area = area.split(",")[1];
                
    	    	// Resets the counter so it can be reused for the position in
    	    	// AreasWithNeighborhoods.
    	    	index = 0;
    	    	for (String s : locs)
		    	{
		    		// AreasWithNeighborhoods entries are "locality~areacode", and the matching
		    		// position selects the neighborhood array at sfbay_sfc plus that position.
		    		if (s.equals(access + "~" + area))
		    			break;
		    		
		    		index++;
		    	}
                
                // An index equal to locs.length means no key matched, so this area has no
                // neighborhood array.
                if (index < locs.length)
                {
	    	        // Clears all four lists before loading, so names and IDs from the previous
	    	        // area cannot carry over.
	    	        allNeighborhoods.clear();
	    	        selectedNeighborhoods.clear();
	    	        allNeighborhoodIDs.clear();
	    	        selectedNeighborhoodIds.clear();
                	for(String s : getResources().getStringArray(R.array.sfbay_sfc + index))
                	{
                		// Neighborhood entries are "id#Name"; adding the name and the ID in the
                		// same pass keeps the two lists aligned.
                		allNeighborhoods.add(s.split("#")[1]);
                		allNeighborhoodIDs.add(s.split("#")[0]);
                	}
                	
                	// Resets the label because the selection was just cleared.
                	neighborhoodsButton.setText("All Neighborhoods Selected.");
                	
                	if (!init)
                	{
                		init = true;
                    	// The saved value is comma-separated IDs; for example "a,b" restores both
                    	// if both exist in this area.
                    	String oldNeigh = preferences.getString("neigh", "");
                		if (oldNeigh != "")
                		{
                			for (String s : oldNeigh.split(","))
                			{
                				// Saved IDs that are not in the current area are skipped, so a
                				// saved list from another area selects nothing here.
                				if (allNeighborhoodIDs.contains(s))
	                			{
                					selectedNeighborhoodIds.add(s);
                					// indexOf finds the ID's position, and the parallel name list
                					// gives its label.
                					selectedNeighborhoods.add(allNeighborhoods.get(allNeighborhoodIDs.indexOf(s)));
	                			}
                			}
                			
                			// Same labelling rule as onChangeSelectedNeighborhoods, repeated here
                			// for the restored selection.
                			if (selectedNeighborhoods.size() > 1)
                        		neighborhoodsButton.setText(selectedNeighborhoods.size() + " Neighborhoods Selected.");
                        	else if (selectedNeighborhoods.size() == 1)
                        		neighborhoodsButton.setText("1 Neighborhood Selected.");
                        	else
                        		neighborhoodsButton.setText("All Neighborhoods Selected.");
                		}
                	}
                	
                	neighborhoodsButton.setVisibility(Button.VISIBLE);                	
                }
                else
                {
                	// With no neighborhood array, the lists are emptied and the button hidden, so
                	// no nh parameters are sent.
                	allNeighborhoods.clear();
                    selectedNeighborhoods.clear();
                    allNeighborhoodIDs.clear();
                    selectedNeighborhoodIds.clear();
                    neighborhoodsButton.setVisibility(Button.GONE);
                }
    	    }

    	    public void onNothingSelected(AdapterView<?> parent) {}
    	 });
    	
    	localitiesList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	{
    		boolean init = false;
    		
    	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    	    {
    	    	int index = 0;
    	    	
    	    	// Finds the locality's subdomain, then its position in LocsWithAreas; a position
    	    	// inside the array means this locality has an area array at atlanta plus that
    	    	// position.
    	    	String access = getResources().getStringArray(statesList.getSelectedItemPosition() + R.array.Alabama)[localitiesList.getSelectedItemPosition()].split("#")[0];
    	    	for (String s : getResources().getStringArray(R.array.LocsWithAreas))
		    	{
		    		if (s.equals(access))
		    			break;
		    		
		    		index++;
		    	}
    	    	if (index < getResources().getStringArray(R.array.LocsWithAreas).length)
    	    	{
    	    		areasList.setVisibility(Spinner.VISIBLE);
    	    		// Clears the old areas before adding the new ones, so a shorter list leaves no
    	    		// stale entries behind.
    	    		areasAdapter.clear();
    	    		
    	    		for(String s : getResources().getStringArray(R.array.atlanta + index))
    	    		{
    	    			// Shows only the label before the comma; the code after it is read again
    	    			// from the resource when needed.
    	    			areasAdapter.add(s.split(",")[0]);
    	    		}
    	    		// Setting position 0 (the saved area on the first selection after creation)
    	    		// without animation also triggers the area listener, which reloads the
    	    		// neighborhoods for the new locality.
    	    		areasList.setSelection(init ? 0 : preferences.getInt("area", 0), false);
    	    	}
    	    	else
    	    	{
    	    		// Hiding the neighborhood button here matters because the area listener does
    	    		// not run for a locality without areas; the search adds nh parameters only
    	    		// while the button is visible.
    	    		areasList.setVisibility(Spinner.GONE);
    	    		neighborhoodsButton.setVisibility(Button.GONE);
    	    	}
    	    	// Set after the first run so that later locality changes select the first area
    	    	// instead of the saved one.
    	    	init = true;
    	    }

    	    public void onNothingSelected(AdapterView<?> parent) {}
    	 });
    	
    	statesList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	{
    		boolean init = false;
    		
    	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    	    {
    	    	// Locality entries are "subdomain#Display Name"; only the name goes into the
    	    	// adapter, and the subdomain is read again from the resource by position.
    	    	localitiesAdapter.clear();
    	    	String[] locs = getResources().getStringArray(position + R.array.Alabama);
    	    	
    	    	for(String s : locs)
    	    	{
    	    		localitiesAdapter.add(s.split("#")[1]);
    	    	}
    	    	// Resetting to the first locality (the saved one on the first selection after
    	    	// creation) fires the locality listener, which chains to the area and neighborhood
    	    	// refresh.
    	    	localitiesList.setSelection(init ? 0 : preferences.getInt("locality", 18), false);
    	    	// Later state changes reset the locality to the first entry.
    	    	init = true;
    	    }

    	    public void onNothingSelected(AdapterView<?> parent) {}
    	 });
    	
    	//type dropdowns
    	subTypesList = (Spinner) findViewById(R.id.SubType);
        subTypesAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
    	subTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	subTypesList.setAdapter(subTypesAdapter);
        
    	typesList = (Spinner) findViewById(R.id.Type);
    	typesList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	{
    		boolean init = false;
    		
    	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    	    {
    	    	// Subtype arrays start at community, one per type position; entries are
    	    	// "path~Label", and only the label is shown.
    	    	subTypesAdapter.clear();
    	    	
    	    	// The type position picks the subtype array counted from community, so type 0
    	    	// reads community itself.
    	    	String[] subs = getResources().getStringArray(position + R.array.community);
    	    	for(String s : subs)
    	    	{
    	    		subTypesAdapter.add(s.split("~")[1]);
    	    	}
    	    	// The saved subtype is selected on the first selection after creation, once the
    	    	// adapter holds it.
    	    	subTypesList.setSelection(init ? 0 : preferences.getInt("subType", 0), false);
    	    	// Flag set before the panel switch; later type changes reset the subtype to the
    	    	// first entry.
    	    	init = true;
    	    	
    	    	// Type positions 3 and 7 both show the price panel, position 3 also shows the
    	    	// housing panel, and 2, 4 and 5 each show one panel of their own; any other
    	    	// position hides all five.
    	    	switch(position)
    	    	{
	    	    	case 2:
	    	    		priceFields.setVisibility(LinearLayout.GONE);
	    	    		gigFields.setVisibility(LinearLayout.VISIBLE);
	    	    		houseFields.setVisibility(LinearLayout.GONE);
	    	    		jobFields.setVisibility(LinearLayout.GONE);
	    	    		personalFields.setVisibility(LinearLayout.GONE);
	    	    		break;
	    	    	case 3:
	    	    		priceFields.setVisibility(LinearLayout.VISIBLE);
	    	    		gigFields.setVisibility(LinearLayout.GONE);
	    	    		houseFields.setVisibility(LinearLayout.VISIBLE);
	    	    		jobFields.setVisibility(LinearLayout.GONE);
	    	    		personalFields.setVisibility(LinearLayout.GONE);
	    	    		break;
	    	    	case 4:

	    	    		priceFields.setVisibility(LinearLayout.GONE);
	    	    		gigFields.setVisibility(LinearLayout.GONE);
	    	    		houseFields.setVisibility(LinearLayout.GONE);
	    	    		jobFields.setVisibility(LinearLayout.VISIBLE);
	    	    		personalFields.setVisibility(LinearLayout.GONE);
	    	    		break;
	    	    	case 5:
	    	    		priceFields.setVisibility(LinearLayout.GONE);
	    	    		gigFields.setVisibility(LinearLayout.GONE);
	    	    		houseFields.setVisibility(LinearLayout.GONE);
	    	    		jobFields.setVisibility(LinearLayout.GONE);
	    	    		personalFields.setVisibility(LinearLayout.VISIBLE);
	    	    		break;
	    	    	case 7:
	    	    		priceFields.setVisibility(LinearLayout.VISIBLE);
	    	    		gigFields.setVisibility(LinearLayout.GONE);
	    	    		houseFields.setVisibility(LinearLayout.GONE);
	    	    		jobFields.setVisibility(LinearLayout.GONE);
	    	    		personalFields.setVisibility(LinearLayout.GONE);
	    	    		break;
	    	    	default:
	    	    		priceFields.setVisibility(LinearLayout.GONE);
	    	    		gigFields.setVisibility(LinearLayout.GONE);
	    	    		houseFields.setVisibility(LinearLayout.GONE);
	    	    		jobFields.setVisibility(LinearLayout.GONE);
	    	    		personalFields.setVisibility(LinearLayout.GONE);
	    	    		break;
    	    	}
    	    }

    	    public void onNothingSelected(AdapterView<?> parent) {}
    	 });
    	
    	//settings
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Setting the state position lets its listener refill the localities, which then restores
        // the saved locality itself.
        statesList.setSelection(preferences.getInt("state", 4), false);
        localitiesList.setSelection(preferences.getInt("locality", 18), false);
        // The area selection here is applied before the listeners have filled the area adapter, so
        // the listeners select the saved locality, area and subtype again once they have.
        areasList.setSelection(preferences.getInt("area", 0));
        // The type listener refills the subtypes and then selects the saved subtype, so the
        // subtype selection below also depends on that listener.
        typesList.setSelection(preferences.getInt("type", 7), false);
        subTypesList.setSelection(preferences.getInt("subType", 0), false);
        displayTypes.setSelection(preferences.getInt("disp", 0), false);
        teleOnly.setChecked(preferences.getBoolean("teleOnly", false));
        
        searchButton.setOnClickListener(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
                                             
            {
    			// Saves every spinner position and the checkbox before building the URL, so the
    			// next onCreate restores this search.
    			SharedPreferences.Editor edit = preferences.edit();
    			edit.putInt("state", statesList.getSelectedItemPosition());
    			edit.putInt("locality", localitiesList.getSelectedItemPosition());
    			edit.putInt("area", areasList.getSelectedItemPosition());
    			edit.putInt("type", typesList.getSelectedItemPosition());
    			edit.putInt("subType", subTypesList.getSelectedItemPosition());
    			edit.putInt("disp", displayTypes.getSelectedItemPosition());
    			edit.putBoolean("teleOnly", teleOnly.isChecked());
    			
    			// Joins the IDs with a trailing comma, which is then cut off: IDs "a" and "b" give
    			// "a,b,", stored as "a,b"; no IDs stores "".
    			String allNeigh = "";
    			if (selectedNeighborhoodIds != null)
	    			for (CharSequence s: selectedNeighborhoodIds)
	    				allNeigh += s + ",";
    			
    			if (allNeigh.endsWith(","))
    				edit.putString("neigh", allNeigh.substring(0, allNeigh.lastIndexOf(',')));
    			else
    				edit.putString("neigh", allNeigh);
    			
    			edit.commit();
    			
    			// The locality's subdomain, which becomes the host prefix and is also passed to
    			// the results activity as "url".
    			String url = getResources().getStringArray(statesList.getSelectedItemPosition() + R.array.Alabama)[localitiesList.getSelectedItemPosition()].split("#")[0];
	    		
    			String search = "http://" + url + ".craigslist.org/search/";
	    		
	    		// Subtype entries are "path~Label"; the path is appended directly after
	    		// "/search/".
	    		search = search + getResources().getStringArray(typesList.getSelectedItemPosition() + R.array.community)[subTypesList.getSelectedItemPosition()].split("~")[0];
	    		
	    		// The area code is appended right after the subtype path, with no separator, and
	    		// only when the area spinner is visible and the chosen entry has a ",code" part.
	    		if(areasList.getVisibility() == Spinner.VISIBLE)
	    		{
	    			int index = 0;
	    	    	
	    	    	String access = getResources().getStringArray(statesList.getSelectedItemPosition() + R.array.Alabama)[localitiesList.getSelectedItemPosition()].split("#")[0];
	    	    	for (String s : getResources().getStringArray(R.array.LocsWithAreas))
			    	{
			    		if (s.equals(access))
			    			break;
			    		
			    		index++;
			    	}
	    	    	if (index < getResources().getStringArray(R.array.LocsWithAreas).length)
	    	    	{
	    	    		if(getResources().getStringArray(R.array.atlanta + index)[areasList.getSelectedItemPosition()].split(",").length > 1)
	    	    			search = search + getResources().getStringArray(R.array.atlanta + index)[areasList.getSelectedItemPosition()].split(",")[1];
	    	    	}
	    		}
	    		
	    		// Encodes the typed text; an empty query becomes "+", so the URL always carries a
	    		// query parameter.
	    		String query = urlSafe(searchText.getText().toString());
	    		
	    		search = search + "?query=" + (query.equals("") ? "+" : query);
	    		
	    		// Adds filters for the selected type position; these cases match the panels that
	    		// the type listener shows for the same positions.
	    		switch(typesList.getSelectedItemPosition())
	        	{
		        	// Neither radio button checked adds no pay parameter.
		        	case 2:
		        		RadioButton r1 = (RadioButton)findViewById(R.id.radio1);
		        		if(r1.isChecked())
		        			search = search + "&addThree=forpay";
		        		else if(((RadioButton)findViewById(R.id.radio2)).isChecked())
		        			search = search + "&addThree=nopay";
		        		
		        		break;
		        	// The bedrooms parameter is the spinner position itself, and pet filters that
		        	// are left unchecked are sent as empty values.
		        	case 3:
		        		EditText minET = ((EditText)findViewById(R.id.min));
		        		EditText maxET = ((EditText)findViewById(R.id.max));
		        		Spinner bedsS = ((Spinner)findViewById(R.id.beds));
		        		CheckBox catsCB = ((CheckBox)findViewById(R.id.cats));
		        		CheckBox dogsCB = ((CheckBox)findViewById(R.id.dogs));
		        		
		        		search = search + "&minAsk=" + minET.getText().toString() + "&maxAsk=" + maxET.getText().toString() + "&bedrooms=" + bedsS.getSelectedItemPosition() + "&addTwo=" + (catsCB.isChecked() ? "purrr" : "") + "&addThree=" + (dogsCB.isChecked() ? "wooof" : "");
		        		break;
		        	// Each job checkbox maps to its own addOne to addFive parameter, with an empty
		        	// value when unchecked.
		        	case 4:
		        		CheckBox teleCB = ((CheckBox)findViewById(R.id.tele));
		        		CheckBox contCB = ((CheckBox)findViewById(R.id.cont));
		        		CheckBox internCB = ((CheckBox)findViewById(R.id.intern));
		        		CheckBox partCB = ((CheckBox)findViewById(R.id.part));
		        		CheckBox nonCB = ((CheckBox)findViewById(R.id.non));
		        		
		        		search = search + "&addOne=" + (teleCB.isChecked() ? "telecommuting" : "") + "&addTwo=" + (contCB.isChecked() ? "contract" : "") + "&addThree=" + (internCB.isChecked() ? "internship" : "") + "&addFour=" + (partCB.isChecked() ? "part-time" : "") + "&addFive=" + (nonCB.isChecked() ? "non-profit" : "");
		        		break;
		        	// Reads the minA and maxA fields inside the panel shown for type 5, not the
		        	// shared price fields.
		        	case 5:
		        		EditText minAET = ((EditText)findViewById(R.id.minA));
		        		EditText maxAET = ((EditText)findViewById(R.id.maxA));
		        		
		        		search = search + "&minAsk=" + minAET.getText().toString() + "&maxAsk=" + maxAET.getText().toString();
		        		break;
		        	// Reads the same min and max fields as case 3, because type 7 also shows the
		        	// price panel.
		        	case 7: 
		        		EditText eminET = ((EditText)findViewById(R.id.min));
		        		EditText emaxET = ((EditText)findViewById(R.id.max));
		        		
		        		search = search + "&minAsk=" + eminET.getText().toString() + "&maxAsk=" + emaxET.getText().toString();
		        		break;
	        	}
	        	
	        	// Visibility guards this step, because the selected IDs can stay in the list after
	        	// the locality listener hides the button.
	        	if (neighborhoodsButton.getVisibility() == Button.VISIBLE)
	        		for (CharSequence c : selectedNeighborhoodIds)
	        			search += "&nh=" + c;
	        	
	    		// Passes the built URL together with the state name, subdomain, display mode,
	    		// checkbox, raw keywords and locality display name.
	    		Intent myIntent = new Intent(CraigslistMap.this, CraigslistMapResults.class);    	
	    		myIntent.putExtra("search", search);
	    		myIntent.putExtra("state", (String)statesList.getSelectedItem());
	    		myIntent.putExtra("url", url);
	    		myIntent.putExtra("mode", displayTypes.getSelectedItemPosition());
	    		myIntent.putExtra("tele", teleOnly.isChecked());
	    		myIntent.putExtra("keys", searchText.getText().toString());
	    		// Takes the part after '#', the same name the locality spinner shows.
	    		myIntent.putExtra("name", getResources().getStringArray(statesList.getSelectedItemPosition() + R.array.Alabama)[localitiesList.getSelectedItemPosition()].split("#")[1]);
	    		CraigslistMap.this.startActivity(myIntent);
            }
        });        
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {	
    	menu.clear();
    	// The reload item appears only when the "last" preference is true, which a search may set
    	// after the menu was first shown, so it is rebuilt each time the menu opens.
    	if (preferences.getBoolean("last", false))
			menu.add("Reload Last Search");
    	
		return true;
    }
    
    /**
     * Returns false for any other item, leaving it to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean r = false;
		
		// The item is matched by its title, so this text must equal the one added in
		// onPrepareOptionsMenu.
		if (item.getTitle().equals("Reload Last Search"))
		{
			Intent myIntent = new Intent(CraigslistMap.this, CraigslistMapResults.class);    	
    		// Sends the literal "last" in place of a URL, with the current display mode and
    		// checkbox.
    		myIntent.putExtra("search", "last");
    		myIntent.putExtra("mode", displayTypes.getSelectedItemPosition());
    		myIntent.putExtra("tele", teleOnly.isChecked());
    		CraigslistMap.this.startActivity(myIntent);
    		r = true;
		}
		
		return r;
	}
    
    /**
     * The single-argument URLEncoder.encode uses the platform default charset and turns spaces
     * into "+".
     */
    private String urlSafe(String search) 
    {
		return URLEncoder.encode(search);
	}

	/**
	 * Only calls the superclass; the activity releases nothing of its own here.
	 */
	@Override
    public void onDestroy() 
	{
        super.onDestroy();
    }
}
