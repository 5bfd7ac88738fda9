package org.elroro.util;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class HibernateUtil
{
  /**
   * Runs a bulk HQL delete of every row of objectName in its own transaction. Bulk deletes do not
   * go through per-entity cascades.
   */
  public static void deleteData(Session session, String objectName, String message)
  {
    Transaction tx = session.beginTransaction();

    int deletedEntities = session.createQuery( "delete "+objectName).executeUpdate();

    tx.commit();

    if (deletedEntities>0)
    {
     Log.console("deleted "+deletedEntities+" "+message);
    }
  }

  /**
   * Loads every instance and deletes each through the session so mapped cascades apply. All rows
   * are held in memory at once.
   */
  public static void deleteObjects(Session session, Class<?> type, String message)
  {
    Transaction tx = session.beginTransaction();

    List<?> list = session.createCriteria(type).list();

    for (Object obj : list)
    {
      session.delete(obj);
    }

    tx.commit();

    if (list.size()>0)
    {
     Log.console("delete "+list.size()+" "+message);
    }
  }

  /**
   * Cleans the parent side of a many to many relationship by
   * setting a property on all instances to an empty set. This uses a setter
   * implemented with the java.util.Set<?> parameter.
   * @param session
   * @param parentType - type of parent object
   * @param methodName - name of the setter
   * @param message
   */
  public static void cleanManyToMany(Session session, Class<?> parentType, String methodName, String message) throws Exception
  {
    Transaction tx = session.beginTransaction();

    List<?> list = session.createCriteria(parentType).list();

    for (Object obj : list)
    {
      // getMethod only finds a public setter declared with exactly a Set parameter.
      Method method = obj.getClass().getMethod(methodName, Set.class);
      method.invoke(obj, new HashSet<Object>());
      session.save(obj);
    }

    tx.commit();

    if (list.size()>0)
    {
      Log.console("cleaned "+list.size()+" "+message+" from class "+parentType.getCanonicalName());
    }
  }

  /**
   * Accepts null, and logs a rollback failure instead of throwing it. It can therefore be called
   * from a catch block without hiding the original exception.
   */
  public static void revertTransaction(Transaction tx)
  {
    try
    {
      if (tx != null)
      {
        tx.rollback();
      }
    }
    catch (HibernateException he)
    {
      Log.exception("Unable to rollback transaction", he);
    }
  }
}
