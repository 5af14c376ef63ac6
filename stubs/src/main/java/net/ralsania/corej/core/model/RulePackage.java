// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.model;

import java.util.Map;

import lombok.Value;

/** A loaded rule file: its rules by id, in file order. */
@Value
public class RulePackage {
	Map<String, Rule> rules;
}
