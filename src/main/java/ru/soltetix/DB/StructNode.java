/*
 * Builds a tree of nodes. Each node keeps its children in subnodes, which may be null.
 */
package ru.soltetix.DB;

import java.util.ArrayList;

public class StructNode {
	public long server_id;
	public long parent_id;
	public String descr;
	public int type;
	public int level;
	public int subcount;
	public ArrayList<StructNode> subnodes;
	public int pos;
	
	public StructNode ()
	{
		server_id=-1;
		parent_id=-1;
		descr="";
		type=-1;
		level=-1;
		subcount=0;
		subnodes=null;
		pos=-1;
	}
	
	/**
	 * Searches depth-first: it checks each child, then that child's whole subtree, before moving
	 * to the next sibling. It never matches this node itself and returns null if nothing matches.
	 */
	public StructNode findNode(long _serv_id)
	{
		StructNode node = new StructNode(); 
		if (subnodes!=null)			
		for (int i =0; i<subnodes.size();++i)
		{			
			if (subnodes.get(i).server_id==_serv_id)
				return subnodes.get(i);
			else 
			{
				node = subnodes.get(i).findNode(_serv_id);
				if (node!=null)	
					return node;
			}
		}
		return null;
	}
	/**
	 * Appends, in pre-order, children with type above 0. It only goes deeper through such nodes,
	 * so matches under a type 0 node are skipped.
	 */
	public void findGroupNode(ArrayList<StructNode> _out)
	{ 
	  if (subnodes!=null)			
		for (int i =0; i<subnodes.size();++i)
		{			
	     if (subnodes.get(i).type>0)
	    	{
	    	_out.add(subnodes.get(i));
	    	subnodes.get(i).findGroupNode(_out);
	    	}
		}
	 }
}
