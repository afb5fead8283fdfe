/*
 * Spells a positive int below 100,000,000 as Italian words with no spaces. It handles the
 * millions, the thousands and the final group in turn and joins the parts. numberToLetter drives
 * the loop, using numberCount to pick a case by digit count. It calls twonum for groups under 100
 * and threenum for groups under 1000.
 */
package it.mice.voila.runtime.util;

public class NumberUtil {

	String[] unitdo = {"", "uno", "due", "tre", "quattro", "cinque","sei","sette","otto","nove","dieci",
			"undici","dodici","tredici","quattordici","quindici","sedici","diciassette","diciotto","diciannove"};
	String[] tens   = {"","dieci","venti","trenta","quaranta","cinquanta","sessanta","settanta","ottanta","novanta"};

	String[] digit  = {"","cento","mille","milione","miliardo"};

	int r;

public static void main(String args[])throws Exception{


	NumberUtil n = new NumberUtil();
	if(args.length>0){
		int num = Integer.parseInt(args[0]);
		System.out.print(num+"="+n.numberToLetter(Integer.valueOf(num)));
	}else for(int i=12199999;i<12201100;i++)
		{
		System.out.print(i+"="+n.numberToLetter(Integer.valueOf(i))+"\n");
		}
	}

int numberCount(int num){
	int cnt = 0;

	while(num>0){
		r = num % 10;
		cnt += 1;
		num/=10;
	}
	return(cnt);
}

String twonum(int numq){
	String ltr="";
	int nq = numq/10;
	int numr = numq%10;

	// From 20 up, the tens word loses its last vowel before uno or otto: 81 gives ottant plus uno.
	if(numq>19){
		String aTens=tens[nq];
		if (numr==1||numr==8) {
			// ottantuno, ottantotto, trentuno, trentotto
			aTens=aTens.substring(0, aTens.length()-1);
		}
		ltr += aTens;
		ltr += unitdo[numr];
	}
	else ltr+=unitdo[numq];

	return(ltr);

}

String threenum(int numq){
	String ltr="";
	int nq = numq/100;
	int numr = numq%100;


	// The hundreds digit is spelled only when it is above 1: 145 gives centoquarantacinque, and
	// 300 gives trecento.
	if(numr==0) ltr+=(nq>1?unitdo[nq]:"")+digit[1];

	else ltr+=(nq>1?unitdo[nq]:"")+digit[1]+twonum(numr);;


	return(ltr);

}

    public String numberToLetter(Object numStr){
       int num = Integer.parseInt(numStr.toString());
	int q=0;
	int r=0;
	String ltr = " ";
	String Str = "";
	// Zero and negatives are rejected; text that is not an int makes parseInt throw.
	if (num<=0) {
		throw new RuntimeException("Zero or Negative number not for conversion");
	}
	while(num>0){
		int len = numberCount(num);
		switch(len){
		case 5:
		case 4:
			q  = num/1000;
			r  = num%1000;
			// For 21500, q is 21, giving ventunomila, and the remainder 500 is spelled on the next
			// pass as cinquecento.
			if (q>1) {
				ltr = twonum(q);
				ltr += "mila";
			} else ltr = "mille";
			Str+=ltr;
			num = r;
			break;
		case 6:
			q = num/1000;
			r = num%1000;
			ltr = threenum(q);
			Str+=ltr+"mila";
			num = r;
			break;
		case 8:
		case 7:
			q = num/1000000;
			r = num%1000000;
			if (q==1) Str+="unmilione";
			else {
				ltr = twonum(q);
				Str+=ltr+"milioni";
			}
			num = r;
		     break;
		case 3:
			if(len==3)r = num;
			ltr = threenum(r);
			Str+=ltr;
			num=0;
			break;
		case 2:
			ltr  = twonum(num);
			Str += ltr;
			num=0;
			break;
		case 1:
			Str += unitdo[num];
			num=0;
			break;
		// Numbers with nine or more digits reach here and throw.
		default:
			throw new RuntimeException("Exceeding Crore....No conversion");
		}
		if (num==0) break;
	}

		if (num!=0) {
			throw new RuntimeException("Problem converting number "+num);
		}

	return(Str);
  }
}
