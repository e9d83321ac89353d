#!/usr/bin/env bash
# Starts a single-node KRaft Kafka broker (org.apache.kafka:kafka_2.13 3.9.1 from Maven Central)
# on 127.0.0.1:9092 only, its data in a temporary folder (KAFKA_DIR, default /tmp/flume-kafka).
# Run it again and it does nothing while the broker is up. "$KAFKA_DIR/classpath" also serves the
# Kafka tools, such as org.apache.kafka.tools.consumer.ConsoleConsumer.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${KAFKA_DIR:-/tmp/flume-kafka}
up() { (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; }
if up; then
  echo "Kafka is already listening on 127.0.0.1:9092"
  exit 0
fi
mkdir -p "$dir"
mvn -q -B -f "$here/kafka-pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/classpath"
cp=$(cat "$dir/classpath")
cat > "$dir/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$dir/data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
PROPS
cat > "$dir/log4j.properties" <<PROPS
log4j.rootLogger=INFO, stdout
log4j.appender.stdout=org.apache.log4j.ConsoleAppender
log4j.appender.stdout.layout=org.apache.log4j.PatternLayout
log4j.appender.stdout.Target=System.err
log4j.appender.stdout.layout.ConversionPattern=[%d] %p %m (%c)%n
PROPS
log4j="-Dlog4j.configuration=file:$dir/log4j.properties"
[ -f "$dir/data/meta.properties" ] || java "$log4j" -cp "$cp" kafka.tools.StorageTool format \
  -t "$(java "$log4j" -cp "$cp" kafka.tools.StorageTool random-uuid)" -c "$dir/server.properties"
nohup java "$log4j" -cp "$cp" kafka.Kafka \
  "$dir/server.properties" > "$dir/kafka.log" 2>&1 &
for _ in $(seq 90); do
  if up; then
    echo "Kafka is listening on 127.0.0.1:9092; its log is $dir/kafka.log"
    exit 0
  fi
  sleep 1
done
echo "Kafka did not start; see $dir/kafka.log" >&2
exit 1
