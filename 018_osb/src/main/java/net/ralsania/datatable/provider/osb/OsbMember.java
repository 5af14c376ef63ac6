/*
 * Lists the OSB endpoints offered as library members, each with a display name, a label and an
 * endpoint path that may hold a {study_uid} placeholder or a query string. Lombok's @Getter
 * generates getName, getLabel and getEndpoint, which createFor in OsbLibraryProvider reads to
 * build each member URI. Consumer API paths begin with a slash and the others with api/; createFor
 * strips the slash, so both kinds resolve below the member base.
 */
package net.ralsania.datatable.provider.osb;

import lombok.Getter;

@Getter
public enum OsbMember {
	CONSUMER_STUDIES(
			"Studies",
			"List of all available studies",
			"/consumer-api/v1/studies"
	),
	CONSUMER_STUDY_VISITS(
			"Study_Visits",
			"List of all visits inside of a study",
			"/consumer-api/v1/studies/{study_uid}/study-visits"
	),
	CONSUMER_STUDY_ACTIVITIES(
			"Study_Activities",
			"List of all study activities inside of a study",
			"/consumer-api/v1/studies/{study_uid}/study-activities"
	),
	CONSUMER_STUDY_ACTIVITY_INSTANCES(
			"Study_Activity_Instances",
			"List of all study Activity instances inside of a study",
			"/consumer-api/v1/studies/{study_uid}/study-activity-instances"
	),
	/**
	 * This member and the next are built with an empty label.
	 */
	CONSUMER_LIBRARY_ACTIVITIES(
			"Library_Activities",
			"",
			"/consumer-api/v1/library/activities"
	),
	CONSUMER_LIBRARY_ACTIVITY_INSTANCES(
			"Library_Activity_Instances",
			"",
			"/consumer-api/v1/library/activity-instances"
	),
	ASM_MDVISIT("Listings ASM (MDVISIT)",
			"Studies -> View Listings -> Analysis Study Meta -> MDVisit",
			"api/listings/studies/{study_uid}/adam/mdvisit"
	),
	ASM_MDENDPNT("Listings ASM (MDENDPNT)",
			"Studies -> View Listings -> Analysis Study Meta -> MDEndpnt",
			"api/listings/studies/{study_uid}/adam/mdendpnt"
	),
	ASM_MDFLOW("Listings ASM (MDFLOW)",
			"Studies -> View Listings -> Analysis Study Meta -> MDFlow",
			"api/listings/studies/{study_uid}/adam/mdflow"
	),
	SDTM_SD_TA("SDTM Study Design Data (TA)",
			"Studies -> View Specifications -> SDTM Study Design Datasets -> Trial Arm",
			"api/listings/studies/{study_uid}/sdtm/ta"
	),
	SDTM_SD_TE("SDTM Study Design Data (TE)",
			"Studies -> View Specifications -> SDTM Study Design Datasets -> Trial Elements",
			"api/listings/studies/{study_uid}/sdtm/te"
	),
	SDTM_SD_TV("SDTM Study Design Data (TV)",
			"Studies -> View Specifications -> SDTM Study Design Datasets -> Trial Visits",
			"api/listings/studies/{study_uid}/sdtm/tv"
	),
	SDTM_SD_TI(
			"SDTM Study Design Data (TI)",
			"Studies -> View Specifications -> SDTM Study Design Datasets -> Trial Inclusion/Exclusion Criteria",
			"api/listings/studies/{study_uid}/sdtm/ti"
	),
	SDTM_SD_TDM(
			"SDTM Study Design Data (TDM)",
			"Studies -> View Specifications -> SDTM Study Design Datasets -> Trial Disease Milestone",
			"api/listings/studies/{study_uid}/sdtm/tdm"
	),
	SDTM_SD_TS(
			"SDTM Study Design Data (TS)",
			"Studies -> View Specifications -> SDTM Study Design Datasets -> Trial Summary",
			"api/listings/studies/{study_uid}/sdtm/ts"
	),
	LIB_CDL_CAT(
			"CT Catalogues",
			"Library -> Code Lists -> CT Catalogues",
			"api/ct/codelists"
	),
	LIB_CDL_TERMS(
			"CT Terms",
			"Library -> Code Lists -> Terms",
			"api/ct/terms"
	),
	/**
	 * Dictionary members share one path and differ only in the library_name query parameter, which
	 * resolve keeps on the member URI; MED_RT queries the name MED-RT with a hyphen.
	 */
	LIB_DICT_SNOMED(
			"Dict SNOMED",
			"Library -> Dictionaries -> SNOMED",
			"api/dictionaries/codelists?library_name=SNOMED"
	),
	LIB_DICT_UNII(
			"Dict UNII",
			"Library -> Dictionaries -> UNII",
			"api/dictionaries/codelists?library_name=UNII"
	),
	LIB_DICT_MED_RT(
			"Dict MED_RT",
			"Library -> Dictionaries -> MED_RT",
			"api/dictionaries/codelists?library_name=MED-RT"
	),
	LIB_DICT_UCUM(
			"Dict UCUM",
			"Library -> Dictionaries -> UCUM",
			"api/dictionaries/codelists?library_name=UCUM"
	),
	;

	/**
	 * Enum.name() is final and unaffected by this field, so the generated getName returns the
	 * display name such as Dict UCUM, not the constant name LIB_DICT_UCUM.
	 */
	private final String name;
	private final String label;
	private final String endpoint;

	/**
	 * Constructs this object.
	 *
	 * @param  aName the name of the library member.
	 * @param  aLabel the label of the library member.
	 * @param  aEndpoint the endpoint for the library member.
	 */
	OsbMember(String aName, String aLabel, String aEndpoint) {
		this.name = aName;
		this.label = aLabel;
		this.endpoint = aEndpoint;
	}
}
