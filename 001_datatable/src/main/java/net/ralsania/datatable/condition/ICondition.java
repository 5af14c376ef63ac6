package net.ralsania.datatable.condition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collection;

/**
 * A filter condition, serialized to json with its subtype in the property {@code type}.
 *
 * <p>{@link #getColumns()} and {@link #negate()} are ignored for json serialization.</p>
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
  // These names are the values of the json "type" property; renaming one breaks reading conditions
  // that were already serialized.
  @JsonSubTypes.Type(value = ConditionStacked.class, name = "stacked"),
  @JsonSubTypes.Type(value = ConditionSimple.class, name = "simple"),
  @JsonSubTypes.Type(value = ConditionIn.class, name = "in"),
  @JsonSubTypes.Type(value = ConditionMissing.class, name = "missing"),
  @JsonSubTypes.Type(value = ConditionTrue.class, name = "true"),
  @JsonSubTypes.Type(value = ConditionFalse.class, name = "false"),
  @JsonSubTypes.Type(value = ConditionRowIn.class, name = "rowIn"),
  @JsonSubTypes.Type(value = ConditionNegated.class, name = "not")
})
public interface ICondition{

  // This is derived from the condition, so it is neither written to json nor expected when
  // reading.
  @JsonIgnore
  Collection<String> getColumns();

  @JsonIgnore
  ICondition negate();

}
