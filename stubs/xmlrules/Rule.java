// Stand-in for the rule interface of a small path-rule XML parser library that no registry serves,
// written from RssParser's calls. RuleParser beside it applies rules.
package xmlrules;

public interface Rule<T>
{
  enum Type { ATTRIBUTE, CHARACTER, TAG }

  Type type();

  String locationPath();

  String[] attributeNames();

  /** TAG: true at the start tag, false at the end tag. */
  void handleTag(boolean isStartTag, T userObject);

  /** CHARACTER: one run of text directly inside the element. */
  void handleText(String text, T userObject);

  /** ATTRIBUTE: one of the rule's attribute names by its index, with its value or null. */
  void handleAttribute(int attributeIndex, String value, T userObject);
}
