package raldadex.android.craigslistmap;

/** Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class array {
        public static final int AreasWithNeighborhoods=0x7f040015;
        public static final int Alabama=0x7f040028;
        public static final int Alaska=0x7f040029;
        public static final int Arizona=0x7f04002a;
        public static final int Arkansas=0x7f04002b;
        public static final int Brs=0x7f04005c;
        public static final int California=0x7f04002c;
        public static final int Colorado=0x7f04002d;
        public static final int Connecticut=0x7f04002e;
        public static final int Delaware=0x7f04002f;
        public static final int DisplayTypes=0x7f04005d;
        public static final int District_of_Columbia=0x7f040030;
        public static final int Florida=0x7f040031;
        public static final int Georgia=0x7f040032;
        public static final int Hawaii=0x7f040033;
        public static final int Idaho=0x7f040034;
        public static final int Illinois=0x7f040035;
        public static final int Indiana=0x7f040036;
        public static final int Iowa=0x7f040037;
        public static final int Kansas=0x7f040038;
        public static final int Kentucky=0x7f040039;
        public static final int LocsWithAreas=0x7f040000;
        public static final int Louisiana=0x7f04003a;
        public static final int Maine=0x7f04003b;
        public static final int Maryland=0x7f04003c;
        public static final int Massachusetts=0x7f04003d;
        public static final int Michigan=0x7f04003e;
        public static final int Minnesota=0x7f04003f;
        public static final int Mississippi=0x7f040040;
        public static final int Missouri=0x7f040041;
        public static final int Montana=0x7f040042;
        public static final int Nebraska=0x7f040043;
        public static final int Nevada=0x7f040044;
        public static final int New_Hampshire=0x7f040045;
        public static final int New_Jersey=0x7f040046;
        public static final int New_Mexico=0x7f040047;
        public static final int New_York=0x7f040048;
        public static final int North_Carolina=0x7f040049;
        public static final int North_Dakota=0x7f04004a;
        public static final int Ohio=0x7f04004b;
        public static final int Oklahoma=0x7f04004c;
        public static final int Oregon=0x7f04004d;
        public static final int Pennsylvania=0x7f04004e;
        public static final int Rhode_Island=0x7f04004f;
        public static final int South_Carolina=0x7f040050;
        public static final int South_Dakota=0x7f040051;
        public static final int States=0x7f040027;
        public static final int Tennessee=0x7f040052;
        public static final int Territories=0x7f04005b;
        public static final int Texas=0x7f040053;
        public static final int Utah=0x7f040054;
        public static final int Vermont=0x7f040055;
        public static final int Virginia=0x7f040056;
        public static final int Washington=0x7f040057;
        public static final int West_Virginia=0x7f040058;
        public static final int Wisconsin=0x7f040059;
        public static final int Wyoming=0x7f04005a;
        public static final int atlanta=0x7f040001;
        public static final int boston=0x7f040008;
        public static final int chicago=0x7f040003;
        public static final int community=0x7f04001e;
        public static final int dallas=0x7f04000d;
        public static final int detroit=0x7f040002;
        public static final int events=0x7f04001f;
        public static final int for_sale=0x7f040025;
        public static final int fortlauderdale=0x7f040007;
        public static final int fortmyers=0x7f040010;
        public static final int gigs=0x7f040020;
        public static final int honolulu=0x7f04000b;
        public static final int housing=0x7f040021;
        public static final int jobs=0x7f040022;
        public static final int losangeles=0x7f040014;
        public static final int miami=0x7f040005;
        public static final int minneapolis=0x7f040012;
        public static final int newyork=0x7f040013;
        public static final int newyork_mnh=0x7f04001c;
        public static final int personals=0x7f040023;
        public static final int phoenix=0x7f04000e;
        public static final int portland=0x7f040011;
        public static final int resumes=0x7f040024;
        public static final int sandiego=0x7f04000f;
        public static final int searchTypes=0x7f04001d;
        public static final int seattle=0x7f04000a;
        public static final int services=0x7f040026;
        public static final int sfbay=0x7f040004;
        public static final int sfbay_eby=0x7f040018;
        public static final int sfbay_nby=0x7f04001a;
        public static final int sfbay_pen=0x7f040019;
        public static final int sfbay_sby=0x7f040017;
        public static final int sfbay_scz=0x7f04001b;
        public static final int sfbay_sfc=0x7f040016;
        public static final int tampa=0x7f04000c;
        public static final int washingtondc=0x7f040009;
        public static final int westpalmbeach=0x7f040006;
    }

    public static final class attr {
    }

    public static final class drawable {
        public static final int call=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int marker=0x7f020002;
        public static final int markerread=0x7f020003;
    }

    public static final class id {
        public static final int Area=0x7f060004;
        public static final int Gig=0x7f060010;
        public static final int House=0x7f060015;
        public static final int Job=0x7f060019;
        public static final int LinearLayout0=0x7f060001;
        public static final int Locality=0x7f060003;
        public static final int Personal=0x7f06001f;
        public static final int Price=0x7f06000b;
        public static final int State=0x7f060002;
        public static final int SubType=0x7f06000a;
        public static final int Submit=0x7f060024;
        public static final int TextView01=0x7f06000e;
        public static final int TextView02=0x7f06000c;
        public static final int Type=0x7f060009;
        public static final int adView=0x7f060028;
        public static final int allItemList=0x7f06002b;
        public static final int beds=0x7f060016;
        public static final int call=0x7f060030;
        public static final int cats=0x7f060017;
        public static final int cont=0x7f06001b;
        public static final int dispTypes=0x7f060025;
        public static final int dogs=0x7f060018;
        public static final int editText1=0x7f060008;
        public static final int icon=0x7f06002e;
        public static final int intern=0x7f06001c;
        public static final int itemList=0x7f06002a;
        public static final int label=0x7f06002f;
        public static final int lay=0x7f060006;
        public static final int mapview=0x7f060029;
        public static final int max=0x7f06000f;
        public static final int maxA=0x7f060023;
        public static final int maxAge=0x7f060022;
        public static final int min=0x7f06000d;
        public static final int minA=0x7f060021;
        public static final int minAge=0x7f060020;
        public static final int neighbs=0x7f060005;
        public static final int non=0x7f06001e;
        public static final int part=0x7f06001d;
        public static final int radio0=0x7f060012;
        public static final int radio1=0x7f060013;
        public static final int radio2=0x7f060014;
        public static final int radioGroup1=0x7f060011;
        public static final int scroll=0x7f060000;
        public static final int search=0x7f060027;
        public static final int tableLayout1=0x7f06002c;
        public static final int tableRow1=0x7f06002d;
        public static final int tele=0x7f06001a;
        public static final int teleOnly=0x7f060026;
        public static final int textView1=0x7f060007;
        public static final int webview=0x7f060031;
    }

    public static final class layout {
        public static final int main=0x7f030000;
        public static final int results=0x7f030001;
        public static final int rowlayout=0x7f030002;
        public static final int web=0x7f030003;
    }

    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int cats=0x7f050004;
        public static final int dogs=0x7f050005;
        public static final int max=0x7f050003;
        public static final int p1=0x7f050002;
        public static final int search=0x7f050001;
    }
}
