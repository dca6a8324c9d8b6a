/*
 * Maps each CurrencyCode to a fixed pair of display strings, a short symbol and a readable name,
 * and builds that table once when the class is initialized. Lookups go through getInstance, which
 * reads the shared immutable MAP. CurrencyFormat calls getInstance(code).getSymbol() and installs
 * the result as both the local and the international currency symbol of a JDK DecimalFormat, so
 * these strings replace the JDK's own symbols in formatted amounts. The constructor is private, so
 * the values in MAP are the only instances that exist.
 */
package com.google.android.apps.onthefly.common;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Shared non-essential currency data for representing currencies in various views.
 */
public final class CurrencyData {

  /**
   * Guava's ImmutableMap.Builder rejects a repeated key in build() with IllegalArgumentException,
   * which would fail class initialization, so each CurrencyCode may appear in only one put. Nulls
   * are rejected too, so every entry has a non-null symbol and name. The map keeps insertion order
   * when iterated, and put or remove on it throws UnsupportedOperationException. Symbols are not
   * unique across keys: CNY and JPY both map to "¥", XAF and XPF to "Fr", MUR, NPR and PKR to "₨",
   * and MXN and NAD to "N$". A symbol alone therefore cannot be mapped back to a code, and
   * formatted output for such pairs looks the same apart from the amount.
   */
  public static final Map<CurrencyCode, CurrencyData> MAP =
      ImmutableMap.<CurrencyCode, CurrencyData>builder()
          .put(CurrencyCode.ALL, new CurrencyData("Lek", "Albanian leks"))
          .put(CurrencyCode.AFN, new CurrencyData("Afs", "Afghan afghanis"))
          .put(CurrencyCode.DZD, new CurrencyData("DA", "Algerian dinars"))
          .put(CurrencyCode.AOA, new CurrencyData("Kz", "Angolan kwanzas"))
          .put(CurrencyCode.ARS, new CurrencyData("AR$", "Argentine pesos"))
          .put(CurrencyCode.AMD, new CurrencyData("AMD", "Armenian drams"))
          .put(CurrencyCode.AWG, new CurrencyData("ƒ", "Aruban florin"))
          .put(CurrencyCode.AUD, new CurrencyData("A$", "Australian dollars"))
          .put(CurrencyCode.AZN, new CurrencyData("ман", "Azerbaijani manats"))
          .put(CurrencyCode.BSD, new CurrencyData("B$", "Bahamian dollars"))
          .put(CurrencyCode.BHD, new CurrencyData("BD", "Bahraini dinars"))
          .put(CurrencyCode.BDT, new CurrencyData("Tk", "Bangladeshi taka"))
          .put(CurrencyCode.BBD, new CurrencyData("Bd$", "Barbadian dollars"))
          .put(CurrencyCode.BWP, new CurrencyData("P", "Botswana pula"))
          .put(CurrencyCode.BYR, new CurrencyData("Br", "Belarussian rubles"))
          .put(CurrencyCode.BZD, new CurrencyData("BZ$", "Belizean dollars"))
          .put(CurrencyCode.BMD, new CurrencyData("BD$", "Bermudian Dollars"))
          .put(CurrencyCode.BTN, new CurrencyData("Nu.", "Bhutanese ngultrum"))
          .put(CurrencyCode.BOB, new CurrencyData("Bs.", "Bolivian bolivianos"))
          .put(CurrencyCode.BAM, new CurrencyData("KM", "Bosnia-Herzegovina convertible marks"))
          .put(CurrencyCode.BRL, new CurrencyData("R$", "Brazilian reais"))
          .put(CurrencyCode.GBP, new CurrencyData("£", "British pounds"))
          .put(CurrencyCode.BND, new CurrencyData("B$", "Brunei dollars"))
          .put(CurrencyCode.BGN, new CurrencyData("лв", "Bulgarian levs"))
          .put(CurrencyCode.MMK, new CurrencyData("K", "Burmese kyats"))
          .put(CurrencyCode.BIF, new CurrencyData("FBu", "Burundian francs"))
          .put(CurrencyCode.XAF, new CurrencyData("Fr", "CFA francs"))
          .put(CurrencyCode.XPF, new CurrencyData("Fr", "CFP francs"))
          .put(CurrencyCode.KHR, new CurrencyData("៛", "Cambodian riels"))
          .put(CurrencyCode.CAD, new CurrencyData("C$", "Canadian dollars"))
          .put(CurrencyCode.CVE, new CurrencyData("Esc", "Cape Verdean escudos"))
          .put(CurrencyCode.KYD, new CurrencyData("KYD", "Cayman Islands dollars"))
          .put(CurrencyCode.CLP, new CurrencyData("CLP", "Chilean pesos"))
          .put(CurrencyCode.MOP, new CurrencyData("MOP$", "Macanese patacas"))
          .put(CurrencyCode.CNY, new CurrencyData("¥", "Chinese yuán"))
          .put(CurrencyCode.COP, new CurrencyData("COL$", "Colombian pesos"))
          .put(CurrencyCode.KMF, new CurrencyData("CF", "Comorian francs"))
          .put(CurrencyCode.CDF, new CurrencyData("FC", "Congolese francs"))
          .put(CurrencyCode.CRC, new CurrencyData("₡", "Costa Rican colóns"))
          .put(CurrencyCode.HRK, new CurrencyData("kn", "Croatian kunas"))
          .put(CurrencyCode.CUP, new CurrencyData("$MN", "Cuban pesos"))
          .put(CurrencyCode.CUC, new CurrencyData("CUC$", "Cuban convertible pesos"))
          .put(CurrencyCode.CZK, new CurrencyData("Kč", "Czech korunas"))
          .put(CurrencyCode.DKK, new CurrencyData("kr.", "Danish kroner"))
          .put(CurrencyCode.DJF, new CurrencyData("Fdj", "Djiboutian francs"))
          .put(CurrencyCode.DOP, new CurrencyData("RD$", "Dominican pesos"))
          .put(CurrencyCode.ANG, new CurrencyData("NAƒ", "Netherlands Antillean guilders"))
          .put(CurrencyCode.XCD, new CurrencyData("EC$", "East Caribbean dollars"))
          .put(CurrencyCode.EGP, new CurrencyData("LE", "Egyptian pounds"))
          .put(CurrencyCode.SVC, new CurrencyData("₡", "El Salvadoran colones"))
          .put(CurrencyCode.AED, new CurrencyData("DH", "United Arab Emirates dirhams"))
          .put(CurrencyCode.ERN, new CurrencyData("Nfk", "Eritrean nakfas"))
          .put(CurrencyCode.ETB, new CurrencyData("Br", "Ethiopian birrs"))
          .put(CurrencyCode.EUR, new CurrencyData("€", "Euros"))
          .put(CurrencyCode.FKP, new CurrencyData("FK£", "Falkland Island pounds"))
          .put(CurrencyCode.FJD, new CurrencyData("FJ$", "Fijian dollars"))
          .put(CurrencyCode.GMD, new CurrencyData("D", "Gambian dalasis"))
          .put(CurrencyCode.GEL, new CurrencyData("lari", "Georgian laris"))
          .put(CurrencyCode.GHS, new CurrencyData("GH₵", "Ghana cedi"))
          .put(CurrencyCode.GIP, new CurrencyData("£", "Gibraltar pounds"))
          .put(CurrencyCode.GTQ, new CurrencyData("Q", "Guatemalan quetzales"))
          .put(CurrencyCode.GNF, new CurrencyData("FG", "Guinean francs"))
          .put(CurrencyCode.GYD, new CurrencyData("G$", "Guyanese dollars"))
          .put(CurrencyCode.HTG, new CurrencyData("G", "Haitian gourdes"))
          .put(CurrencyCode.HNL, new CurrencyData("L", "Honduran lempira"))
          .put(CurrencyCode.HKD, new CurrencyData("HK$", "Hong Kong dollars"))
          .put(CurrencyCode.HUF, new CurrencyData("Ft", "Hungarian forint"))
          .put(CurrencyCode.ISK, new CurrencyData("Íkr", "Icelandic króna"))
          .put(CurrencyCode.INR, new CurrencyData("₹", "Indian rupees"))
          .put(CurrencyCode.IDR, new CurrencyData("Rp", "Indonesian rupiahs"))
          .put(CurrencyCode.IRR, new CurrencyData("﷼", "Iranian rials"))
          .put(CurrencyCode.IQD, new CurrencyData("د.ع", "Iraqi dinars"))
          .put(CurrencyCode.JMD, new CurrencyData("J$", "Jamaican dollars"))
          .put(CurrencyCode.JPY, new CurrencyData("¥", "Japanese yen"))
          .put(CurrencyCode.JOD, new CurrencyData("JD", "Jordanian dinars"))
          .put(CurrencyCode.KZT, new CurrencyData("₸", "Kazakhstani Tenges"))
          .put(CurrencyCode.KES, new CurrencyData("KSh", "Kenyan shillings"))
          .put(CurrencyCode.KWD, new CurrencyData("K.D.", "Kuwaiti Dinars"))
          .put(CurrencyCode.KGS, new CurrencyData("KGS", "Kyrgyzstani som"))
          .put(CurrencyCode.LAK, new CurrencyData("₭", "Lao kips"))
          .put(CurrencyCode.LVL, new CurrencyData("Ls", "Latvian Lati"))
          .put(CurrencyCode.LBP, new CurrencyData("L£", "Lebanese pounds"))
          .put(CurrencyCode.LSL, new CurrencyData("M", "Lesotho maloti"))
          .put(CurrencyCode.LRD, new CurrencyData("L$", "Liberian dollars"))
          .put(CurrencyCode.LYD, new CurrencyData("LD", "Libyan dinars"))
          .put(CurrencyCode.LTL, new CurrencyData("Lt", "Lithuanian litai"))
          .put(CurrencyCode.MKD, new CurrencyData("ден", "Macedonian denars"))
          .put(CurrencyCode.MGA, new CurrencyData("Ar", "Malagasy ariary"))
          .put(CurrencyCode.MWK, new CurrencyData("MK", "Malawian kwacha"))
          .put(CurrencyCode.MYR, new CurrencyData("RM", "Malaysian ringgits"))
          .put(CurrencyCode.MVR, new CurrencyData("Rf", "Maldivian rufiyaa"))
          .put(CurrencyCode.MRO, new CurrencyData("UM", "Mauritanian ouguiya"))
          .put(CurrencyCode.MUR, new CurrencyData("₨", "Mauritian rupees"))
          .put(CurrencyCode.MXN, new CurrencyData("N$", "Mexican pesos"))
          .put(CurrencyCode.MDL, new CurrencyData("MDL", "Moldovan lei"))
          .put(CurrencyCode.MNT, new CurrencyData("₮", "Mongolian tugriks"))
          .put(CurrencyCode.MAD, new CurrencyData("د.م.", "Moroccan dirhams"))
          .put(CurrencyCode.MZN, new CurrencyData("MT", "Mozambican metical"))
          .put(CurrencyCode.NAD, new CurrencyData("N$", "Namibian dollars"))
          .put(CurrencyCode.NPR, new CurrencyData("₨", "Nepalese rupees"))
          .put(CurrencyCode.RON, new CurrencyData("RON", "Romanian lei"))
          .put(CurrencyCode.NZD, new CurrencyData("NZ$", "New Zealand dollars"))
          .put(CurrencyCode.VUV, new CurrencyData("VT", "Vanuatu vatus"))
          .put(CurrencyCode.NIO, new CurrencyData("C$", "Nicaraguan córdoba"))
          .put(CurrencyCode.NGN, new CurrencyData("₦", "Nigerian naira"))
          .put(CurrencyCode.KPW, new CurrencyData("₩", "North Korean won"))
          .put(CurrencyCode.NOK, new CurrencyData("kr", "Norwegian kroner"))
          .put(CurrencyCode.OMR, new CurrencyData("ر.ع.", "Omani rial"))
          .put(CurrencyCode.PKR, new CurrencyData("₨", "Pakistani rupees"))
          .put(CurrencyCode.PAB, new CurrencyData("B/.", "Panamanian balboas"))
          .put(CurrencyCode.PGK, new CurrencyData("K", "Papua New Guinean kina"))
          .put(CurrencyCode.PYG, new CurrencyData("₲", "Paraguayan guaranis"))
          .put(CurrencyCode.PEN, new CurrencyData("S/.", "Peruvian Nuevo sols"))
          .put(CurrencyCode.PHP, new CurrencyData("₱", "Philippine pesos"))
          .put(CurrencyCode.PLN, new CurrencyData("zł", "Polish złoty"))
          .put(CurrencyCode.QAR, new CurrencyData("QR", "Qatari Rials"))
          .put(CurrencyCode.RUB, new CurrencyData("руб", "Russian rubles"))
          .put(CurrencyCode.RWF, new CurrencyData("R₣", "Rwandan Francs"))
          .put(CurrencyCode.WST, new CurrencyData("WS$", "Samoan tālās"))
          .put(CurrencyCode.STD, new CurrencyData("Db", "São Tomé and Príncipe dobras"))
          .put(CurrencyCode.SAR, new CurrencyData("SR", "Saudi riyals"))
          .put(CurrencyCode.RSD, new CurrencyData("РСД", "Serbian dinars"))
          .put(CurrencyCode.SCR, new CurrencyData("SR", "Seychellois rupees"))
          .put(CurrencyCode.SLL, new CurrencyData("Le", "Sierra Leonean leones"))
          .put(CurrencyCode.SGD, new CurrencyData("S$", "Singapore dollars"))
          .put(CurrencyCode.SBD, new CurrencyData("SI$", "Solomon Islands dollars"))
          .put(CurrencyCode.SOS, new CurrencyData("Sh.So", "Somali Shilings"))
          .put(CurrencyCode.ZAR, new CurrencyData("R", "South African Rands"))
          .put(CurrencyCode.KRW, new CurrencyData("₩", "South Korean won"))
          .put(CurrencyCode.LKR, new CurrencyData("රු,", "Sri Lankan Rupees"))
          .put(CurrencyCode.SDG, new CurrencyData("SDG", "Sudanese pounds"))
          .put(CurrencyCode.SZL, new CurrencyData("E", "Swazi emalangeni"))
          .put(CurrencyCode.SEK, new CurrencyData("kr", "Swedish kronor"))
          .put(CurrencyCode.CHF, new CurrencyData("Fr.", "Swiss francs"))
          .put(CurrencyCode.SYP, new CurrencyData("£", "Syrian Pounds"))
          .put(CurrencyCode.TWD, new CurrencyData("NT$", "Taiwanese dollars"))
          .put(CurrencyCode.TJS, new CurrencyData("TJS", "Tajikistani somoni"))
          .put(CurrencyCode.TZS, new CurrencyData("Sh", "Tanzanian shillings"))
          .put(CurrencyCode.THB, new CurrencyData("฿", "Thai baht"))
          .put(CurrencyCode.TOP, new CurrencyData("T$", "Tongan paʻanga"))
          .put(CurrencyCode.TTD, new CurrencyData("TT$", "Trinidad and Tobago dollars"))
          .put(CurrencyCode.TND, new CurrencyData("DT", "Tunisian dinar"))
          .put(CurrencyCode.TRY, new CurrencyData("TL", "Turkish lira"))
          .put(CurrencyCode.TMT, new CurrencyData("m", "Turkmenistan manats"))
          .put(CurrencyCode.USD, new CurrencyData("$", "US dollars"))
          .put(CurrencyCode.UGX, new CurrencyData("USh", "Ugandan Shillings"))
          .put(CurrencyCode.UAH, new CurrencyData("₴", "Ukrainian hryvnias"))
          .put(CurrencyCode.UYU, new CurrencyData("$U", "Uruguayan pesos"))
          .put(CurrencyCode.UZS, new CurrencyData("лв", "Uzbekistani soms"))
          .put(CurrencyCode.VEF, new CurrencyData("Bs.", "Venezuelan bolívares"))
          .put(CurrencyCode.VND, new CurrencyData("₫", "Vietnamese đồngs"))
          .put(CurrencyCode.XOF, new CurrencyData("CFA", "CFA francs"))
          .put(CurrencyCode.YER, new CurrencyData("﷼", "Yemeni rials"))
          .put(CurrencyCode.ZMK, new CurrencyData("ZK", "Zambian kwacha"))
          .put(CurrencyCode.ZWL, new CurrencyData("Z$", "Zimbabwean dollars"))
          .build();

  /**
   * Returns the shared entry for the code, with no copy made, so repeated calls for one code
   * return the same object. ImmutableMap.get returns null both for a null argument and for a code
   * that has no put above. CurrencyFormat chains getSymbol() straight onto this result, so a code
   * it formats must have an entry here or that chain throws NullPointerException.
   */
  public static CurrencyData getInstance(CurrencyCode currencyCode) {
    return MAP.get(currencyCode);
  }

  /**
   * Short marker such as "A$" or "€". It may be non-Latin text, and it repeats across some
   * currencies.
   */
  private final String symbol;
  /**
   * Readable label, usually plural, such as "Australian dollars". Capitalization is not uniform:
   * "Bermudian Dollars" and "Kuwaiti Dinars" use capitals where most entries do not.
   */
  private final String name;

  /**
   * Private so that the only instances are the ones created while MAP is built. Both fields are
   * final Strings, so an instance cannot change once it is in the map. That is what lets MAP hand
   * out shared references to any caller on any thread.
   */
  private CurrencyData(String symbol, String name) {
    this.symbol = symbol;
    this.name = name;
  }

  /**
   * Returns the stored label exactly as written in MAP. No locale-specific translation or
   * pluralization is applied, and CurrencyFormat does not read this value.
   */
  public String getName() {
    return name;
  }

  /**
   * @return Simple symbol for the currency, which is most functional when used in a currency
   *         formatter that manages pre- or post-fixing the symbol based on locale.
   */
  public String getSymbol() {
    // CurrencyFormat.getDecimalFormat passes this string to both setCurrencySymbol and
    // setInternationalCurrencySymbol. The DecimalFormat's locale pattern then decides where it
    // appears, so AUD renders with "A$" on the side that locale puts the sign. That happens only
    // when the format was built with its symbol option on. With noSymbol(), both symbols are set
    // to "" and this value is not used.
    return symbol;
  }

}
