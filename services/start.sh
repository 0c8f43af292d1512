#!/usr/bin/env bash
# Installs what is missing and starts the services the project runs on, all on 127.0.0.1:
# MariaDB (database uhomecp, loaded from 001_core's schema.sql), a Redis Cluster of three masters
# on ports 7000-7002, and RocketMQ 4.9.7's name server (9876) and broker (10911) with the topic
# COMPRESS_IMAGE_TOPIC. Safe to run again: a service that already answers is left running.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=$here/run
mkdir -p "$run"

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { for _ in $(seq 1 120); do "$@" && return 0; sleep 0.5; done; echo "timed out: $*" >&2; return 1; }

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server redis-server
fi

# MariaDB
if ! listening 3306; then
    service mariadb start
fi
wait_for listening 3306
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS uhomecp DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'uhomecp'@'%' IDENTIFIED BY 'uhomecp';
GRANT ALL ON uhomecp.* TO 'uhomecp'@'%';
SQL
mariadb -uroot uhomecp < "$here/../001_core/src/main/resources/schema.sql"

# Redis Cluster
for port in 7000 7001 7002; do
    if ! listening $port; then
        mkdir -p "$run/redis-$port"
        redis-server --port $port --bind 127.0.0.1 --cluster-enabled yes --cluster-config-file nodes.conf \
            --dir "$run/redis-$port" --save '' --appendonly no --daemonize yes --logfile "$run/redis-$port/redis.log"
    fi
done
for port in 7000 7001 7002; do
    wait_for listening $port
done
if redis-cli -p 7000 cluster info | grep -q 'cluster_slots_assigned:0'; then
    redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes
fi
wait_for eval "redis-cli -p 7000 cluster info | grep -q cluster_state:ok"

# RocketMQ
export ROCKETMQ_HOME=$run/rocketmq
mkdir -p "$ROCKETMQ_HOME/conf"
if [ ! -s "$run/rocketmq.cp" ]; then
    mvn -B -q -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$run/rocketmq.cp"
fi
cp=$(cat "$run/rocketmq.cp")
for name in namesrv broker tools; do
    cat > "$ROCKETMQ_HOME/conf/logback_$name.xml" <<XML
<configuration>
    <appender name="FILE" class="ch.qos.logback.core.FileAppender">
        <file>$run/rocketmq-$name.log</file>
        <encoder><pattern>%d %-5level [%thread] %logger{20} - %msg%n</pattern></encoder>
    </appender>
    <root level="INFO"><appender-ref ref="FILE"/></root>
</configuration>
XML
done
cat > "$ROCKETMQ_HOME/conf/broker.conf" <<CONF
brokerClusterName=DefaultCluster
brokerName=broker-a
brokerId=0
brokerIP1=127.0.0.1
autoCreateTopicEnable=true
storePathRootDir=$ROCKETMQ_HOME/store
storePathCommitLog=$ROCKETMQ_HOME/store/commitlog
mappedFileSizeCommitLog=67108864
maxHashSlotNum=50000
maxIndexNum=200000
CONF
if ! listening 9876; then
    nohup java -Xms128m -Xmx128m -cp "$cp" org.apache.rocketmq.namesrv.NamesrvStartup > "$run/namesrv.out" 2>&1 &
fi
wait_for listening 9876
if ! listening 10911; then
    nohup java -Xms256m -Xmx256m --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED \
        -cp "$cp" org.apache.rocketmq.broker.BrokerStartup -c "$ROCKETMQ_HOME/conf/broker.conf" -n 127.0.0.1:9876 > "$run/broker.out" 2>&1 &
fi
wait_for listening 10911
wait_for eval "java -cp '$cp' org.apache.rocketmq.tools.command.MQAdminStartup updateTopic -n 127.0.0.1:9876 -c DefaultCluster -t COMPRESS_IMAGE_TOPIC > '$run/topic.out' 2>&1"
echo "services up: MariaDB 3306, Redis Cluster 7000-7002, RocketMQ 9876/10911"
