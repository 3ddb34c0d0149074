package coldfusion.cloud;

/**
 * The cloud services a vendor factory can be asked for.
 */
public enum CloudServiceName
{
  PUBSUB, STORAGE, FIRESTORE
}
