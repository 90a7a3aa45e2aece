// Stand-in for the base rule of a small path-rule XML parser library that no registry serves
// (obfuscated name com.b.a.a.a), written from RssParser's calls: its handlers do nothing until
// a rule overrides the one for its type.
package com.b.a.a;

public class a<T> implements b<T>
{
  private final b.a type;
  private final String locationPath;
  private final String[] attributeNames;

  public a(b.a type, String locationPath, String... attributeNames)
  {
    this.type = type;
    this.locationPath = locationPath;
    this.attributeNames = attributeNames;
  }

  @Override
  public b.a type() { return type; }

  @Override
  public String locationPath() { return locationPath; }

  @Override
  public String[] attributeNames() { return attributeNames; }

  @Override
  public void a(boolean isStartTag, T userObject) {}

  @Override
  public void a(String text, T userObject) {}

  @Override
  public void a(int attributeIndex, String value, T userObject) {}
}
