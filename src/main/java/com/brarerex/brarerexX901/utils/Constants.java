/*
 * Holds fixed domain, subdomain and region codes, plus per-model service names that are not final
 * and stay null until a region setter runs. setRegional_Service_Name dispatches on a region code,
 * and its switch has one case: SOUTHEAST_ASIA, which calls setSoutheastAsia to fill every
 * SERVICE_NAME_* field, AREA and EMAIL_MODE. Callers must therefore pick the region before reading
 * those fields.
 */
package com.brarerex.brarerexX901.utils;

public class Constants {
	public static final String MajorDomain = "YOUR_MAJOR_DOMAIN";
	public static final long MajorDomainId = 6894;


	public static final int SERVICE_VERSION = 1;

	public static final String subdomain = "zhiyitest";
	public static final String subdomain_x430 = "zhiyitest";

	public static final String subdomain_x610 = "ilifex610";
	public static final String subdomain_x620 = "ilifex620";

	public static final String subdomain_x420 = "ilifex420";

	public static final String subdomain_x660 = "ilifex660";
	public static final String subdomain_x900 = "ilifex900";
	public static final String subdomain_x901 = "x901";
	/**
	 * The HF variant reuses the X660 subdomain, and setSoutheastAsia likewise gives it the X660
	 * service name.
	 */
	public static final String subdomain_x660HF = "ilifex660";
	public static final String subdomain_x780 = "ilifex780";

	public static final String subdomain_x785 = "ilifex785";
	public static final String subdomain_x910 = "ilifex910";
	public static final String subdomain_x790 = "ilifex790";
	public static final String subdomain_x782 = "ilifex782";

	public static final String subdomain_x800 = "ilifex800";
	public static final String subdomain_x786 = "ilifex786";
	public static final String subdomain_x787 = "ilifex787";


	/**
	 * Static String fields start as null; only setSoutheastAsia assigns them in this class.
	 */
	public static String SERVICE_NAME_X420;
	public static String SERVICE_NAME_X430;

	public static String SERVICE_NAME_X610;
	public static String SERVICE_NAME_X620;
	public static String SERVICE_NAME_X780;
	public static String SERVICE_NAME_X900;
	public static String SERVICE_NAME_X660;
	public static String SERVICE_NAME_X660HF;
	public static String SERVICE_NAME_X901;
	public static String SERVICE_NAME_X910;
	public static String SERVICE_NAME_X785;
	public static String SERVICE_NAME_X790;
	public static String SERVICE_NAME_X782;
	public static String SERVICE_NAME_X800;
	public static String SERVICE_NAME_X786;
	public static String SERVICE_NAME_X787;


	public static final int CLOUD_ONLY   = 2;
	public static final int OTATYPE  = 1;

	public static final int DEVICE_TYPE_QCLTLINK = 0x0f;

	/**
	 * Region codes passed to setRegional_Service_Name; of these, only SOUTHEAST_ASIA (3) changes
	 * any field there.
	 */
	public static final int DEMOSTIC_TEST = 1;
	public static final int DEMOSTIC_PRODUCT = 2;
	public static final int SOUTHEAST_ASIA = 3;
	public static final int AMERICA_PRODUCT = 4;
	public static final int EUROPE_PRODUCT = 5;

	/**
	 * Starts at 0; setSoutheastAsia switches it to 1.
	 */
	public static int EMAIL_MODE = 0;//mail mode=1 is SEA

	public static String AREA;              // 因为产品所处的区域不一样所以使用的后缀也不一样，用来定义相应的区域
	// AS代表东南亚

	public static void setRegional_Service_Name(int regional_service) {
		// There is no default branch, so any code other than 3 leaves every service name, AREA and
		// EMAIL_MODE as they were (null and 0 on a first call).
		switch (regional_service) {
			case SOUTHEAST_ASIA:
				setSoutheastAsia();
				break;
		}
	}

	// 东南亚的服务名
	public static void setSoutheastAsia() {
		SERVICE_NAME_X420 = "ILife-X420-AS";
		SERVICE_NAME_X430 = "ILife-X430-AS";
		SERVICE_NAME_X610 = "ILife-X610-AS";
		SERVICE_NAME_X620 = "ILife-X620-AS";
		SERVICE_NAME_X780 = "ILife-X780-AS";
		SERVICE_NAME_X900 = "ILife-X900-AS";
		SERVICE_NAME_X660 = "ILife-X660-AS";
		SERVICE_NAME_X660HF = "ILife-X660-AS";
		// X901 is the one name here not built as "ILife-X<model>-AS".
		SERVICE_NAME_X901 = "HYBRID-LASER";
		SERVICE_NAME_X910 = "ILife-X910-AS";
		SERVICE_NAME_X785 = "ILife-X785-AS";
		SERVICE_NAME_X790 = "ILife-X790-AS";
		SERVICE_NAME_X782 = "ILife-X782-AS";
		SERVICE_NAME_X800 = "ILife-X800-AS";
		SERVICE_NAME_X786 = "ILife-X786-AS";
		SERVICE_NAME_X787 = "ILife-X787-AS";

		// Matches the "-AS" suffix carried by the service names set above.
		AREA = "AS";
		EMAIL_MODE = 1;
	}
}
