package net.ralsania.datatable.dictionary.convert;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/** What one installer run declined and warned about, in the order it happened. */
@Getter
public final class InstallReport {

	/** Why a source was not installed, one entry per declined source. */
	private final List<String> skipped = new ArrayList<>();

	/** Notes about installs that went ahead. */
	private final List<String> warnings = new ArrayList<>();

}
