/*
 * Pairs a consolidated object type with an integer weight and level, plus an optional second type
 * named as its orphan holder; all values are set in the constructor and only read through getters
 * and toString.
 */
package com.obtaren.msms.consolidated;

import com.obtaren.msms.consolidated.infras.CommonTypes;

public class ObjectDescriptor{
   private CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType;
   private int weight;
   private int level;
   private CommonTypes.CONSOLIDATED_OBJECT_TYPE orphanHolderType;

   public ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, CommonTypes.CONSOLIDATED_OBJECT_TYPE orphanHolderType, int weight, int level)
   {
      this.objectType = objectType;
      this.orphanHolderType = orphanHolderType;
      this.weight = weight;
      this.level = level;
   }

   /**
    * Leaves the orphan holder type null, which toString then omits.
    */
   public ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, int weight, int level)
   {
      this(objectType, null, weight, level);
   }

   public CommonTypes.CONSOLIDATED_OBJECT_TYPE getObjectType()
   {
      return objectType;
   }

   public int getWeight()
   {
      return weight;
   }

   public int getLevel()
   {
      return level;
   }

   public CommonTypes.CONSOLIDATED_OBJECT_TYPE getOrphanHolderType()
   {
      return orphanHolderType;
   }

   @Override
   public String toString()
   {
      // Example output: "Type: POOL Weight: 2 Level: 1", or with a holder "Type: POOL
      // Orphan_Holder_Type: GROUP_POOL Weight: 2 Level: 1".
      StringBuilder stringBuilder = new StringBuilder("Type: ").append("" + objectType);
      if( orphanHolderType != null)
      {
         stringBuilder.append(" Orphan_Holder_Type: ").append("" + orphanHolderType);
      }

      stringBuilder.append(" Weight: ").append(weight)
                   .append(" Level: ").append(level);

      return stringBuilder.toString();
   }
}
