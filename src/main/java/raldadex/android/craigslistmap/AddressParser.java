package raldadex.android.craigslistmap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds street-address-like phrases in free text by scoring short word runs against sample
 * addresses with a weighted edit distance.
 */
public class AddressParser {
	
	
	/**
	 * filterData is a small first-pass sample. Some of its entries also appear in data, so those
	 * count twice in the final average.
	 */
	public AddressParser(){
		this.filterData.add("119 Adela Ct".toCharArray());
		this.filterData.add("Lefferts Ave bet Rogers".toCharArray());
		this.filterData.add("351 Nature Dr".toCharArray());
		this.filterData.add("17 PARK AV".toCharArray());
		this.filterData.add("2025 leon dr".toCharArray());
		this.filterData.add("2014 WEST 9TH STREET".toCharArray());
		this.filterData.add("357 san diego ave".toCharArray());
		this.filterData.add("Guaymas Court".toCharArray());
		this.filterData.add("Lexington Ave".toCharArray());
		this.filterData.add("31st at Bellarmine Court".toCharArray());
		this.filterData.add("12 Wildwood Avenue".toCharArray());
		this.filterData.add("280 18th Ave".toCharArray());
		this.filterData.add("13th St bet 6th".toCharArray());
		this.filterData.add("Nostrand St Marksa Ave".toCharArray());
		this.filterData.add("1124 Elm Street".toCharArray());
		
		
		this.data.add("4814 Montreal Ct".toCharArray());
		this.data.add("465 Abbot Avenue".toCharArray());
		this.data.add("407 Ewell Ct".toCharArray());
		this.data.add("4495 park bristol place".toCharArray());
		this.data.add("311 7th Street".toCharArray());
		this.data.add("1272 Taylor Ave".toCharArray());
		this.data.add("947 Arnold Way".toCharArray());
		this.data.add("121 Carriage Dr".toCharArray());
		this.data.add("21750 Eighth Street East".toCharArray());
		this.data.add("1050 Warfield Ave".toCharArray());
		this.data.add("4952 Windermere Dr".toCharArray());
		this.data.add("1381 Ellen Lane".toCharArray());
		this.data.add("11th Street and 7th".toCharArray());
		this.data.add("5 Dickerson Lane".toCharArray());
		this.data.add("2542 Pleasant St".toCharArray());
		this.data.add("20th St between Mission".toCharArray());
		this.data.add("72 Lexington rd".toCharArray());
		this.data.add("459 N 16th Street".toCharArray());
		this.data.add("1421 Spruce Way".toCharArray());
		this.data.add("90 HOWARD AVE".toCharArray());
		this.data.add("95 Spring Grove Rd".toCharArray());
		this.data.add("LIBERTY AVE & 163rd".toCharArray());
		this.data.add("995 Bajada CT".toCharArray());
		this.data.add("70 Corte Cayuga".toCharArray());
		this.data.add("371 RICHMOND BLVD".toCharArray());
		this.data.add("8th AVE and Ivy".toCharArray());
		this.data.add("2690 Ocean Ave".toCharArray());
		this.data.add("1218 Post St".toCharArray());
		this.data.add("976 Las Palmas Drive".toCharArray());
		this.data.add("1590 Lincoln Ave".toCharArray());
		this.data.add("61 Belvedere street".toCharArray());
		this.data.add("4337 Beresford St".toCharArray());
		this.data.add("Guaymas Court".toCharArray());
		this.data.add("505 Echo Hawk Court".toCharArray());
		this.data.add("3446 Stewarton Drive".toCharArray());
		this.data.add("8th St Between 8th".toCharArray());
		this.data.add("4337 Beresford St".toCharArray());
		this.data.add("14610 Quito Road".toCharArray());
		this.data.add("44658 Japala place".toCharArray());
		this.data.add("31st at Bellarmine Court".toCharArray());
		this.data.add("727 BECK ST".toCharArray());
		this.data.add("226 Newtown Road".toCharArray());
		this.data.add("74 Sullivan Rd".toCharArray());
		this.data.add("2395 35th Avenue".toCharArray());
		this.data.add("36034 Adobe dr".toCharArray());
		this.data.add("1618 Trestle Glen Road".toCharArray());
		this.data.add("2338 Benton St".toCharArray());
		this.data.add("119 Adela Ct".toCharArray());
		this.data.add("611 Santa Barbara Ave".toCharArray());
		
		this.banWords = new ArrayList<String>();
		this.banWords.add("off");
		this.banWords.add("on");
		this.banWords.add("in");
		this.banWords.add("the");
		this.banWords.add("is");
		this.banWords.add("out");
		
		
		this.keyWords = new ArrayList<String>();
		this.keyWords.add("drive");
		this.keyWords.add("dr");
		this.keyWords.add("boulevard");
		this.keyWords.add("bl");
		this.keyWords.add("blvd");
		this.keyWords.add("street");
		this.keyWords.add("st");
		this.keyWords.add("place");
		this.keyWords.add("pl");
		this.keyWords.add("circle");
		this.keyWords.add("cir");
		this.keyWords.add("avenue");
		this.keyWords.add("ave");
		this.keyWords.add("av");
		this.keyWords.add("lane");
		this.keyWords.add("ln");
		this.keyWords.add("highway");
		this.keyWords.add("hwy");
		this.keyWords.add("court");
		this.keyWords.add("ct");
		this.keyWords.add("way");
		this.keyWords.add("wy");
		this.keyWords.add("road");
		this.keyWords.add("rd");
		

        // Rows and columns are character classes from getCharType, so [from][to] costs a
        // substitution between classes; a 6x6 table becomes 36 tunable weights.
        subWeightsRaw= new double[][]{              
             /*0*/   {0.13442412731669068, 0.1629380742954327, 3.1352832000000026,   5.145138355959666, 0.83391,1.1778476324537672},                          
            /*1*/	{1.366688778571155,0.2401262607348051 , 0.25852295908999634 , 0.37760780453420706,1.03690125,1.8184320354815986},
           /*2*/	{2.1776893286400014,0.8871876125773647 , 0.41112482661500555  ,  0.8144495927723779, 1.157625, 0.670924113888622},
            /*3*/{2.4518894400000013, 1.5361487252069677,0.9970423295930494, 0.4515622650000001, 0.7182000000000001, 1.0593497419132767},
            /*4*/{1.1880000000000002, 1.3860000000000003, 1.2733875000000000, 0.9525600000000002, 0.4620000000000000, 0.9120000000000001},
            /*5*/{0.2741207124344834, 1.8913078800000005, 1.4604397500000001,0.9900000000000001, 1.03690125, 0.23328000000000004}
                        
        };

        delWeightsRaw = new double[]{
                                 /*  0   ,   1   ,   2   ,   3    ,   4    ,   5  */
                                /**DELETION WEIGHTS**/
                                 0.636985643953321, 0.33731899868757464, 0.26904980478173685, 1.3315271478815318, 1.05, 1.0773000000000001
        };
        
        insWeightsRaw = new double[]{
                       /*  0    ,   1   ,   2   ,   3    ,   4    ,   5  */
                        /**insertion WEIGHTS**/
0.8433184459264522, 0.9216005014926978, 1.2377499824416990, 4.8489905288664710, 1.1025000000000000, 2.8084945254100404};
   
        
        // Case-only substitutions (for example 'a' to 'A') cost this instead of the class-to-class
        // cost, so casing barely changes a match.
        upperToLower = 0.012381791065017732;
        
        // aveWeight and minWeight are kept summing to 1; multWeight renormalises them after either
        // one changes.
        aveWeight = 0.46834961040804834;
        minWeight = 0.5316503895919517;
        
        subWeights = new double[256][256];
        delWeights = new double[256];
        insWeights = new double[256];
        
        // populateWeights must run before saveWeights and before any distance call, because the
        // 256-entry tables start out all zero.
        populateWeights();
        // Stores the starting weights so loadWeights can restore them after a multWeight trial.
        saveWeights();
        
        //Build a pattern matching recent dates and clock times--neither is useful for address searching
        String[] puncs = {"", ".", ",", "!"};
        String patternString = "(";
        // The long MMMM run gives the full month name, as in "March 3, 2011". Dates are computed
        // when the object is built, so an instance kept past a week drifts from the current week.
        String[] dateFormats = {"M/d/yyyy", "M/d/yy", "M/d", "MMMMMMMMMMMMMMMMM d, yyyy", "MMMMMMMMMMMMMMMMM d yyyy", "MMMMMMMMMMMMMMMMM d"};
        
        //Dates from a week ago to a week ahead
        for(String format:dateFormats){
        	Calendar cal = Calendar.getInstance();
        	SimpleDateFormat sdf = new SimpleDateFormat(format);
        	cal.add(Calendar.DAY_OF_MONTH, -7);
        	// 15 days: 7 before today, today, and 7 after.
        	for(int i = 0; i < 15; ++i){
        		String day = sdf.format(cal.getTime());
        		for(String punc:puncs){
        			// Each alternative is padded with spaces on both sides so it only matches
        			// whole words. The post is space-padded later for the same reason.
        			patternString += " " + day + punc + " |";
        			if (!day.toLowerCase().equals(day))
        				patternString += " " + day.toLowerCase() + punc + " |";
        			if (!day.toUpperCase().equals(day))
        				patternString += " " + day.toUpperCase() + punc + " |";
        		}
        		cal.add(Calendar.DAY_OF_MONTH, 1);
        	}
        }
        
        //Hours followed by am/pm in any casing
        for(int i = 1; i <= 12; ++i){
        	for(String punc:puncs){
        		patternString += " " + i + " am" + punc + " |";
        		patternString += " " + i + " Am" + punc + " |";
        		patternString += " " + i + " aM" + punc + " |";
        		patternString += " " + i + " AM" + punc + " |";
        		patternString += " " + i + " pm" + punc + " |";
        		patternString += " " + i + " Pm" + punc + " |";
        		patternString += " " + i + " pM" + punc + " |";
        		patternString += " " + i + " PM" + punc + " |";
        	}
        	// Also catches ranges such as "9 am-5 pm", where the first hour is followed directly
        	// by a hyphen.
        	patternString += " " + i + " am-|";
        	patternString += " " + i + " Am-|";
        	patternString += " " + i + " aM-|";
        	patternString += " " + i + " AM-|";
        	patternString += " " + i + " pm-|";
        	patternString += " " + i + " Pm-|";
        	patternString += " " + i + " pM-|";
        	patternString += " " + i + " PM-|";
        }
        
        //Drop the trailing '|' and close the group
        datesTimesPattern = Pattern.compile(patternString.substring(0, patternString.length() - 1) + ")");
        
	}

	/**
	 * Three words shaped like a North American number, for example "415 555 1234": two 3-digit
	 * groups each starting 2-9, then 4 digits. Empty strings pass isNum but fail the length
	 * checks.
	 */
	public boolean isNANPTelephone(String area, String exchange, String xxxx){
		return isNum(area) && area.length() == 3 && area.charAt(0) >= '2' && 
				area.charAt(0) <= '9' && isNum(exchange) && exchange.length() == 3 &&
				exchange.charAt(0) >= '2' && exchange.charAt(0) <= '9' && isNum(xxxx) &&
				xxxx.length() == 4;
	}
	
	/**
	 * True for the empty string, so callers that need a digit must also check the length.
	 */
	private boolean isNum(String s){
		for(char c:(s.toCharArray()))
			if(c < '0' || c > '9')
				return false;
		
		return true;
	}
	
	//Save current weights to this.saveWeights
	public void saveWeights(){
		// Layout of the 52 slots: 0-35 are subWeightsRaw in row-major order (slot 7 is [1][1]),
		// 36-41 deletions, 42-47 insertions, then upperToLower, aveWeight, minWeight and
		// threshold. This layout must match loadWeights, loadWeightsFrom and multWeight.
		for(int i = 0; i < 52; ++i){
			if (i < 36)
				saveWeights[i] = subWeightsRaw[i / 6][i % 6];
			else if (i < 42)
				saveWeights[i] = delWeightsRaw[i % 6];
			else if (i < 48)
				saveWeights[i] = insWeightsRaw[i % 6];
			else if (i == 48)
				saveWeights[i] = upperToLower;
			else if (i == 49)
				saveWeights[i] = aveWeight;
			else if (i == 50)
				saveWeights[i] = minWeight;
			else if (i == 51)
				saveWeights[i] = threshold;
		}
	}
	
	//Load weights from this.saveWeights into the current in-memory weights
	public void loadWeights(){
		for(int i = 0; i < 52; ++i){
			if (i < 36)
				subWeightsRaw[i / 6][i % 6] = saveWeights[i];
			else if (i < 42)
				delWeightsRaw[i % 6] = saveWeights[i];
			else if (i < 48)
				insWeightsRaw[i % 6] = saveWeights[i];
			else if (i == 48)  
				upperToLower = saveWeights[i];
			else if (i == 49)
				aveWeight = saveWeights[i];
			else if (i == 50)
				minWeight = saveWeights[i];
			else if (i == 51)
				threshold = saveWeights[i];
		}
		// The derived 256-entry tables must be rebuilt, or distances keep using the old weights.
		populateWeights();
	}
	
	/**
	 * Copies the other parser's saved snapshot, not its current in-memory weights.
	 */
	public void loadWeightsFrom(AddressParser other){
		for(int i = 0; i < 52; ++i){
			if (i < 36)
				subWeightsRaw[i / 6][i % 6] = other.saveWeights[i];
			else if (i < 42)
				delWeightsRaw[i % 6] = other.saveWeights[i];
			else if (i < 48)
				insWeightsRaw[i % 6] = other.saveWeights[i];
			else if (i == 48)  
				upperToLower = other.saveWeights[i];
			else if (i == 49)
				aveWeight = other.saveWeights[i];
			else if (i == 50)
				minWeight = other.saveWeights[i];
			else if (i == 51)
				threshold = other.saveWeights[i];
		}
		populateWeights();
	}
	
	public void printSavedWeights(){
		for(int i = 0; i < 52; ++i)
			System.out.print(saveWeights[i] + ",\t");
		System.out.println();
	}
	
	//Multiply a weight specified by "weight" by "mult"
	public void multWeight(double mult, int weight){
		if (weight < 36)
			subWeightsRaw[weight / 6][weight % 6] *= mult;
		else if (weight < 42)
			delWeightsRaw[weight % 6] *= mult;
		else if (weight < 48)
			insWeightsRaw[weight % 6] *= mult;
		else if (weight == 48)
			upperToLower *= mult;
		else if (weight == 49){
			// After scaling, both weights are divided by their sum. For example, 0.47 doubled to
			// 0.94 with 0.53 gives about 0.64 and 0.36.
			aveWeight *= mult;
			double tot = aveWeight + minWeight;
			aveWeight /= tot;
			minWeight /= tot;
		}
		else if (weight == 50){
			minWeight *= mult;
			double tot = aveWeight + minWeight;
			aveWeight /= tot;
			minWeight /= tot;
		}
		else if (weight == 51){
			threshold *= mult;
		}

		populateWeights();
	}
	
	//Populate the current in-memory weights for comparing strings using a weighted Levenshtein (Edit) Distance
	private void populateWeights(){
		
		// Only chars 0-255 get entries. weightedEditDistance indexes these tables by raw char, so
		// findAddress turns a char of 256 or more into 255, which is in the same class (Other).
		for(char s = 0; s < 256; ++s){
			delWeights[s] = delWeightsRaw[getCharType(s)];
			insWeights[s] = insWeightsRaw[getCharType(s)];
			for(char t = 0; t < 256; ++t){
				if (s == t)
					subWeights[s][t] = 0.0;
				else if (Math.abs(s - t) == 32 && (getCharType(s) == 1 || getCharType(s) == 2) && (getCharType(t) == 1 || getCharType(t) == 2))
					subWeights[s][t] = upperToLower;
				else
					subWeights[s][t] = subWeightsRaw[getCharType(s)][getCharType(t)];	
			}
		}
	}
	
	//Split a String into words
	public ArrayList<String> getWords(String text){
		// Punctuation is turned into spaces, so "Main St." splits into "Main" and "St". It also
		// splits "5,000", which is why possibleAddresses replaces formatted numbers before this
		// runs.
		for(String s:this.specialSplits)
			text = text.replace(s, " ");
		String[] split = text.split(" ");
		ArrayList<String> words = new ArrayList<String>();
		for(String s:split)
			if (s.length() > 0)
				words.add(s);
		return words;
	}
	
	//Finds the min distance to transform set s into t--each insertion, deletion, and substitution carries a 
    //specified weight, which varies depending on what is being subbed, inserted, or removed from where.
	private double weightedEditDistance(char[] s, char[] t){ //Remember that char can be converted to int

		// d is a table with slen+1 rows and tlen+1 columns
		
		int slen, tlen;

		double [][] d; // matrix
		int i; // iterates through s
		int j; // iterates through t
		double dcost;
		double icost;
		double scost;
		char t_j; // jth character of t

		slen = s.length;
		tlen = t.length;

		d = new double[slen+1][tlen+1];

		for (i = 0; i <= slen; ++i) {
			// The first column is the cumulative cost of deleting every char of s so far; the
			// first row is the same for inserting chars of t.
			d[i][0] = i == 0?0.0:d[i-1][0]+delWeights[s[i-1]];
		}

		for (j = 0; j <= tlen; ++j) {
			d[0][j] = j == 0?0.0:d[0][j-1]+insWeights[t[j-1]];
		}

		for (j = 0; j < tlen; ++j) {
            
            t_j = t[j];
            
			for (i = 0; i < slen; ++i) {

                dcost = d[i][j+1]+delWeights[s[i]];
                icost = d[i+1][j]+insWeights[t_j];
                scost = d[i][j]+subWeights[s[i]][t_j];
                
                // On a tie, substitution wins, then deletion; either way the cell takes the same
                // minimum value.
                if (scost <= icost && scost <= dcost)
                    d[i+1][j+1] = scost;
                else if (dcost <= icost && dcost <= scost)
                    d[i+1][j+1] = dcost;
                else
                    d[i+1][j+1] = icost;

			}

		}

		return d[slen][tlen];
	}
	
	//Determines whether a string is in formatted number format
	//(ex. 5,000,000,000.00)
	private boolean isFormatedNum(String s){
		
		// Scanning from the right, count is the number of digits since the last separator. decimal
		// becomes true once any '.' or ',' is seen, so a plain "123" is not a formatted number.
		boolean decimal = false;
		
		int count = 0;
		
		for(int i = s.length() - 1; i >= 0; --i){
			
			// A second '.' breaks out and returns false. A '.' to the left of a ',' was already
			// rejected by the comma's count check, unless exactly three digits separate them.
			if (decimal && s.charAt(i) == '.'){//invalid double format: can't have two periods
				decimal = false;
				break;
			}
			
			if (s.charAt(i) == '.'){
				
				if (count == 0)//need decimal digits at least one digit
					return false;
				
				decimal = true;
				count = 0;
			}
			else if (s.charAt(i) == ','){
				decimal = true;
				if (count != 3)
					return false;
				count = 0;
			}
			else
				++count;
		}

		return decimal;
		
	}
	
	long lastEditCalcs, lastCalcsTime;//Used to estimate speed
	
	public ArrayList<String> possibleAddresses(String post){
		
	    //Replace various unimportant tabs, newlines, and expand data into individual words
		post = post.replace("\t", " ").replace("\n"," ").trim();
	    // Padding with spaces lets the space-bounded patterns match the first and last words.
	    post = " " + post + " ";
	    
	    //Escape formatted numbers   
	    int start = -1;
	    
	    for(int i = 0; i < post.length(); ++i){
	    	
	    	if ('0' <= post.charAt(i) && post.charAt(i) <= '9' || post.charAt(i) == ',' || post.charAt(i) == '.'){
	
	    		if( '0' <= post.charAt(i) && post.charAt(i) <= '9' && start < 0)
	    			start = i;
	    	}
	    	else if(start >= 0){
	    		if (isFormatedNum(post.substring(start, i))){
	    			// "on" is a ban word, so the number becomes a stopper that no candidate
	    			// address can run across.
	    			post = post.substring(0, start) + " on " + post.substring(i);
	    			// Moves the scan past the inserted text: start+4 is the closing space of " on
	    			// ".
	    			i = start + 4;
	    		}
	    		start = -1;
	    	}
	    }
	    //Done escaping number combinations
	    
	    //Determine time pattern and replace it with spaces--times aren't useful for address searching
	    
	    final String[] timeCandidates = post.split(" ");
    	for(final String s:timeCandidates){
	    	String[] ss = s.split(":");
	    	if (ss.length == 2 && ss[0].length() > 0 && ss[1].length() > 0 && this.isNum(ss[0]) && this.isNum(ss[1])){
	    		double hour = Double.parseDouble(ss[0]), min = Double.parseDouble(ss[1]);
	    		if (hour < 24 && min < 60)
	    			post = post.replaceFirst(" " + s + " ", " on ");
	    	}
	    }
	    //Done determining time pattern
	    
	    //Escape dates and am/pm times--not useful for address searching
	    	Matcher m = datesTimesPattern.matcher(post);
	    	final StringBuffer sb = new StringBuffer();
	    	while (m.find())
	    		m.appendReplacement(sb, " on ");
	    	m.appendTail(sb);
	    	post = sb.toString();
	    
	    //Convert post to a list of its words
	    final ArrayList<String> words = getWords(post);
	    
	    //Determine telephone numbers and erase them--not useful for address searching
	    ArrayList<String> possibilities = new ArrayList<String>();
			
	    // Removing the three words and stepping back one checks the same position again, so
	    // back-to-back phone numbers are all removed.
	    for(int i = 0; i < words.size() - 2; ++i){
	    	if (isNANPTelephone(words.get(i), words.get(i+1), words.get(i+2))){
	    		words.remove(i); words.remove(i); words.remove(i);
	    		--i;
	    	}
	    }
	    
	    //Find possible address substrings
	    boolean[] keys = new boolean[words.size()];
	    boolean[] banned = new boolean[words.size()];
	    boolean[] nums = new boolean[words.size()];
	    
	    //Determines which words are part of the keyword list
	    for(int i = 0; i < words.size(); ++i)
	    	keys[i] = this.keyWords.contains(words.get(i).toLowerCase());
	    
	    //Determines which words are numbers
	    for(int i = 0; i < words.size(); ++i)
	    	nums[i] = isNum(words.get(i)) && words.get(i).charAt(0) != '0';
	    
	    //Determines which words are part of the banned words list
	    for(int i = 0; i < words.size(); ++i)
	    	banned[i] = this.banWords.contains(words.get(i).toLowerCase());

	    //Main address determination loop
	    for (int i = 0; i < words.size(); ++i){
	    	//Could be done with sliding window rather than recomputing on every iteration

	    	if (this.keyWords.contains(words.get(i).toLowerCase())) continue;//Don't start with keywords
	    	
	    	String subText = "";
	    	boolean valid = false;

	    	// A window holds at most 4 words and stops at the first banned word, so replaced
	    	// dates, times and numbers split up the candidates.
	    	for (int j = i; j < Math.min(words.size(), i+4) && !banned[j]; ++j){ 
	    		
	    		// Once valid, a window stays valid as it grows. It becomes valid when it starts
	    		// with a number or reaches a later keyword. For example, "12 Oak St Apt" yields
	    		// "12 Oak", "12 Oak St" and "12 Oak St Apt".
	    		if (valid || (keys[j] && j > i) || (j == i && nums[i]))
	    			valid = true;
	    		else
	    			valid = false;
	    		
	            subText += (subText.length()>0?" ":"") + words.get(j);
	            
	            if (j - i > 0 && valid){//Must at least be number followed by anything else
	            	possibilities.add(subText);
	            }
	    	}

	    }
	    
	    return possibilities;
	}
	
	//Main address finding function. Parses possible address substrings and compare them
	//to stored addresses using a weighted Levenshtein (Edit) Distance. If the distance is small enough, we will return the possible
	//address substring, otherwise return the empty string to signify that no address could be found
	public String findAddress(String text){
		
		final ArrayList<String> poss = possibleAddresses(text);
		
	    int editCalcsCount = 0;
		
    	String s = null;//null means invalid location--address does not exist

	    // A candidate must score strictly below threshold to be returned; the best-scoring
	    // candidate wins, and the first one wins a tie.
	    double min = threshold;
	    
	    final long time = Calendar.getInstance().getTimeInMillis();

	    //Main Address Determination Loop
	    for(final String subText:poss){
	    	
            final char[] subArray = subText.replaceAll("[^\\u0000-\\u00ff]", "\u00ff").toCharArray();
            
            double averageDist = 0;
            // -1 marks that no distance has been seen yet.
            double minDist = -1;
            
            double dist;
            
	    	for(int k = 0; k < this.filterData.size(); ++k){
	    		
	    		dist = weightedEditDistance(subArray, filterData.get(k));
	    		averageDist += dist;
	    		
	    		if (minDist == -1 || dist < minDist)
	    				minDist = dist;
	    		
            	// A rough cost count: the product of the two lengths, which is the size of the
            	// table.
            	editCalcsCount += subText.length() * filterData.get(k).length;
	    	}
	    	
	    	//Do optimization: most non-addresses won't pass filter, so it isn't worth doing data test
            if (aveWeight * averageDist / filterData.size() + minWeight * minDist 
            		> threshold * elimMult) continue;
            
            //Does pass filter test--let's do the full data test now
	    	for(int k = 0; k < data.size(); ++k){
	    		
	    		dist = weightedEditDistance(subArray, data.get(k));
	    		// averageDist and minDist carry over from the filter pass, so the final average
	    		// covers both lists.
	    		averageDist += dist;
	    		
	    		if (minDist == -1 || dist < minDist)
	    				minDist = dist;
	    		
            	editCalcsCount += subText.length() * data.get(k).length;
	    	}
	    	
	        averageDist/=filterData.size() + data.size();
	        double weightedDist = aveWeight * averageDist + minWeight * minDist;
	        if (weightedDist < min){    
	            
	            min = weightedDist;
	            
                s = subText;
                
	        }
	    }
	    
	    this.lastEditCalcs = editCalcsCount;
	    this.lastCalcsTime = Calendar.getInstance().getTimeInMillis() - time;
	    
	    // An empty string means no address was found.
	    return s == null?"":s;//Return the best string, or invalid if it doesn't exist
	}
	
	//Determine what type of character this character is,
	//return an integer representing the character class.
	//Headings: 0 - numerical digits (0-9)
	//			1 - Capital letters (A-Z)
	//			2 - Non-capital letters (a-z)
	//			3 - Whitespace (' '), ('\n') or ('\t')
	//			4 - Numerical punctuation (. and ,)
	//			5 - Other (just in case there are other nonstandard characters that may appear)
	private int getCharType(char c){
		if(c >= 'a' && c <= 'z')
			return 2;//Lower Alpha
		else if (c == ' ' || c == '\n' || c == '\t')
			return 3;//Whitespace
		else if (c >= 'A' && c <= 'Z')
			return 1;//Upper Alpha
		else if (c >= '0' && c <= '9')
			return 0;//Numerical
		else if (c == '.' || c == ',')
			return 4;//Decimal Numerical Puncuation
		else
			return 5;//Other (Non standard)
	}
	
	//Variables
	
	Pattern datesTimesPattern;
	/**
	 * Part of the weight set, as slot 51 in saveWeights.
	 */
	double threshold = 5.8564000000000025;
	double elimMult = 1.15;//If filter test fails for a string, it is no problem as long as the addition to its
						   //confidence level doesn't exceed this
	
    private double [][] subWeightsRaw;    
    private double upperToLower;
    
    private double []delWeightsRaw;
    private double []insWeightsRaw;
    
    private double aveWeight, minWeight;
    
    String[] specialSplits={"*","\n",",",".","!","\\",":","-","(",")","/"};
    
    ArrayList<char[]> filterData = new ArrayList<char[]>();
	ArrayList<char[]> data = new ArrayList<char[]>();
	
	private ArrayList<String> banWords;
	ArrayList<String> keyWords;
	
    private double [][] subWeights;
    private double [] delWeights;
    private double [] insWeights;
    
    private double [] saveWeights = new double[52];
}
