// Stand-in for the rule interface of a small path-rule XML parser library that no registry serves
// (obfuscated name com.b.a.a.b), written from RssParser's calls. RuleParser beside it applies rules.
package com.b.a.a;

public interface b<T>
{
  enum a { ATTRIBUTE, CHARACTER, TAG }

  b.a type();

  String locationPath();

  String[] attributeNames();

  /** TAG: true at the start tag, false at the end tag. */
  void a(boolean isStartTag, T userObject);

  /** CHARACTER: one run of text directly inside the element. */
  void a(String text, T userObject);

  /** ATTRIBUTE: one of the rule's attribute names by its index, with its value or null. */
  void a(int attributeIndex, String value, T userObject);
}
