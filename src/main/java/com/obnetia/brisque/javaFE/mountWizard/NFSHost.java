/*
 * Pairs a host name with a port; toString shows the name, and compareTo orders hosts by name
 * ignoring case, returning 1 for non-hosts.
 */
package com.obnetia.brisque.javaFE.mountWizard;

 class NFSHost implements Comparable
{
  String name;
  int port;
  public NFSHost(String name, int port)
  {
    this.name = name;
    this.port = port;
  }
  public String toString() { return name; }
  public int compareTo(Object o)
  {
    if ( !(o instanceof NFSHost) )
    {
      return 1;
    }
    return name.compareToIgnoreCase(((NFSHost)o).name);
  }

}
