// Stand-in for the base rule of a small path-rule XML parser library that no registry serves,
// written from RssParser's calls: its handlers do nothing until a rule overrides the one for its
// type.
package xmlrules;

public class DefaultRule<T> implements Rule<T>
{
  private final Type type;
  private final String locationPath;
  private final String[] attributeNames;

  public DefaultRule(Type type, String locationPath, String... attributeNames)
  {
    this.type = type;
    this.locationPath = locationPath;
    this.attributeNames = attributeNames;
  }

  @Override
  public Type type() { return type; }

  @Override
  public String locationPath() { return locationPath; }

  @Override
  public String[] attributeNames() { return attributeNames; }

  @Override
  public void handleTag(boolean isStartTag, T userObject) {}

  @Override
  public void handleText(String text, T userObject) {}

  @Override
  public void handleAttribute(int attributeIndex, String value, T userObject) {}
}
