/*
 * Chooses which nodes of a cluster a client keeps, under three selectable policies behind one
 * method. Dynamic keeps working nodes only. Statics merges working and unreachable nodes. Ratio
 * tops up the working nodes from the unreachable ones until a minimum percentage of the total is
 * reached. Each policy reads only the cluster's classified sets and returns an empty set for a
 * null cluster.
 */
package com.weibo.vintage.failover;

import com.weibo.vintage.model.NamingServiceCluster;
import com.weibo.vintage.model.NamingServiceNode;
import com.weibo.vintage.utils.VintageLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * 服务节点剔除策略
 * 
 */
public interface NodeExciseStrategy {
   
   public Set<NamingServiceNode> process(NamingServiceCluster cluster);
   
   /**动态剔除策略，表示获取动态节点**/
   public static class Dynamic implements NodeExciseStrategy{

      @Override
      public Set<NamingServiceNode> process(NamingServiceCluster cluster) {
         // Returns the cluster's own working set, not a copy, so changes the caller makes to it
         // show up in the cluster.
         return cluster !=null ? cluster.getWorkingNodes() : new HashSet<NamingServiceNode>();       
      }
      
   }
   
   /**静态剔除策略，返回所有节点，主要是静态节点**/
   public static class Statics implements NodeExciseStrategy{

      @Override
      public Set<NamingServiceNode> process(NamingServiceCluster cluster) {
         // A fresh set is built, so the caller may change the result without touching the cluster.
         Set<NamingServiceNode> nodes = new HashSet<NamingServiceNode>();
         if(cluster !=null){
            nodes.addAll(cluster.getWorkingNodes());
            nodes.addAll(cluster.getUnreachableNodes());
         }
         return nodes;       
      }
      
   }
   
   /**比例剔除策略，返回的节点数不能小于总节点数的一定比率，如果动态节点数不够，需要拉取静态节点的配额**/
   public static class Ratio implements NodeExciseStrategy{
      
      private int ratio;

      public Ratio(int ratio) {
         // Out-of-range percentages are clamped to 0..100, so 0 never adds unreachable nodes.
         if(ratio <=0 ){
            ratio = 0;
         }else if(ratio >= 100){
            ratio =100;
         }
         this.ratio = ratio;
      }

      @Override
      public Set<NamingServiceNode> process(NamingServiceCluster cluster) {
         
         Set<NamingServiceNode> nodes = new HashSet<NamingServiceNode>();
         if(cluster != null){
            int workingCount = cluster.getWorkingNodes().size();
            int unreachableCount = cluster.getUnreachableNodes().size();
            
            int totalCount = workingCount +  unreachableCount;
            if(totalCount ==0){
               return nodes;
            }
            
            nodes.addAll(cluster.getWorkingNodes());
            
            // Integer percentages: with 3 working, 7 unreachable and ratio 50, 300/10=30 is below
            // 50, needTotalCount=5 and needAppendCount=2.
            if(workingCount * 100 / totalCount < ratio){
               int needTotalCount = ratio * totalCount /100;
               int needAppendCount = needTotalCount - workingCount;
               VintageLogger.error(new StringBuilder()
                  .append("naming service lookup need ").append(needTotalCount).append(" working nodes,")
                  .append("but only find ").append(workingCount).append(",need append count")
                  .append(needAppendCount)
                  .append(" , get others from unreachable node list.")
                  .toString());
               
               // The count can come out zero after rounding down: with 1 working of 3 and ratio
               // 34, 33<34 but 34*3/100=1, so nothing is appended.
               if(needAppendCount>0){
                  for(NamingServiceNode node : cluster.getUnreachableNodes()){
                     nodes.add(node);
                     if(--needAppendCount <=0){
                        break;
                     }
                  }
               }
            }
         }
         
         return nodes;
      }
      
   }
}
